/*
 * Source of a drag's data, asked by flavor, which also supplies the view that follows the finger.
 */
package de.brilaro.android.core.ui.dnd;

import java.io.IOException;

/**
 * The data carried by a drag, in one or more flavors.
 */
public interface Transferable {
	Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException;

	DataFlavor[] getTransferDataFlavors();

	boolean isDataFlavorSupported(DataFlavor flavor);

	/**
	 * The view shown under the finger while dragging.
	 */
	DnDView getDnDView();
}
