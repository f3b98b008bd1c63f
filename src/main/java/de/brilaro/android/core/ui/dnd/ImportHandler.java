/*
 * Base for the target side of a transfer: subclasses list their flavors and take the data in
 * importData, and canImport matches the two.
 */
package de.brilaro.android.core.ui.dnd;

/**
 * Takes the data of a drop into its target.
 */
public abstract class ImportHandler {
	public ImportHandler() {
	}

	public abstract DataFlavor[] getSupportedDataFlavors();

	public abstract boolean importData(DragSource source, DropTarget target, Transferable transferable);

	/**
	 * True when the transferable offers any of the supported flavors.
	 */
	public boolean canImport(DragSource source, DropTarget target, Transferable transferable) {
		// A drag without data is never importable.
		if (transferable == null) {
			return false;
		}
		// The first supported flavor decides; an empty flavor list gives false.
		for (DataFlavor flavor : getSupportedDataFlavors()) {
			if (transferable.isDataFlavorSupported(flavor)) {
				return true;
			}
		}
		return false;
	}
}
