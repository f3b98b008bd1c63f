/*
 * Checked exception for a flavor that a transferable cannot deliver.
 */
package de.brilaro.android.core.ui.dnd;

/**
 * The requested flavor is not offered by the transferable.
 */
public class UnsupportedFlavorException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnsupportedFlavorException(DataFlavor flavor) {
		// String.valueOf turns a null flavor into the message "null" instead of failing.
		super(String.valueOf(flavor));
	}
}
