package de.brilaro.android.core.ui.dialogs;

import android.view.View;

import de.brilaro.android.core.ui.TextRes;

/**
 * <p/>
 * Represents a Dialog to display a Throwable.
 */
public interface DialogBuilderError extends DialogBuilder {
    /**
     * <p/>
     * Adds a new button to the dialog.
     *
     * @param textRes         Provide the text resource for the button.
     * @param onClickListener Provide the click listener for the button.
     * @return DialogBuilder object.
     */
    DialogBuilderError addButton(TextRes textRes, OnClickListener onClickListener);

    /**
     * <p/>
     * Sets a custom view for the error dialog.
     *
     * @param contentView the custom view
     * @return DialogBuilder object.
     */
    DialogBuilderError setView(View contentView);

    /**
     * Sets the message text of the error dialog and returns this builder for chaining.
     * createErrorDialog(title, message, throwable, payload) also takes a message as an argument,
     * so which one is shown when both are given depends on the implementation registered in
     * DialogBuilderFactory.
     */
    DialogBuilderError setMessage(TextRes textRes);

    /**
     * <p/>
     * Sets the dialog title
     *
     * @param title the title text
     */
    DialogBuilderError setTitle(TextRes title);

    /**
     * Creates an error dialog.
     *
     * @param title          the title text
     * @param message        the message text
     * @param throwable      you can pass any Exception in here
     * @param payload        additional payload for the throwable
     */
    Dialog createErrorDialog(TextRes title, TextRes message, Throwable throwable, Object payload);

    /**
     * Creates an error dialog for the given Throwable.
     *
     * @param throwable you can pass any Exception in here
     */
    Dialog createErrorDialog(Throwable throwable);

    /**
     * Sets the Throwable to display.
     *
     * @param throwablePayload the throwable
     */
    DialogBuilderError setThrowable(Throwable throwablePayload);

    /***
     * Sets the payload that belongs to the Throwable.
     *
     * @param throwablePayload the payload
     */
    DialogBuilderError setThrowablePayload(Object throwablePayload);
}
