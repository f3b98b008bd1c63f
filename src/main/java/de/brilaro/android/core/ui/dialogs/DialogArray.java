package de.brilaro.android.core.ui.dialogs;

/**
 * A dialog that lists items to pick one.
 */
public interface DialogArray extends Dialog<DialogArray> {
}
