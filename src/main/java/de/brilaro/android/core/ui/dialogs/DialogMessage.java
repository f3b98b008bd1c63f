package de.brilaro.android.core.ui.dialogs;

/**
 * A dialog that shows a title, a message and up to three buttons.
 */
public interface DialogMessage extends Dialog<DialogMessage> {
    DialogMessage setTitle(CharSequence title);

    DialogMessage setTitle(int idTitle);

    DialogMessage setMessage(CharSequence message);

    DialogMessage setMessage(int idMessage);
}
