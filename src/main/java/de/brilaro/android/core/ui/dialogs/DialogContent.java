package de.brilaro.android.core.ui.dialogs;

/**
 * <p/>
 * Defines a Dialog that contains content that is not necessarily a simple list
 * of buttons or a message.
 */
public interface DialogContent extends Dialog<DialogContent> {
}
