package de.brilaro.android.core.ui.dialogs;

/**
 * Receives a click on a dialog button.
 */
public interface OnClickListener {
    void onClick(Dialog dialog);
}
