package de.brilaro.android.core.ui.dialogs;

/**
 * A dialog to pick a number.
 */
public interface DialogNumber extends Dialog<DialogNumber> {
    int getValue();
}
