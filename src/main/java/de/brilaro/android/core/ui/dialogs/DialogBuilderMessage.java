package de.brilaro.android.core.ui.dialogs;

import android.view.View;

import de.brilaro.android.core.ui.TextRes;

/**
 * Self-typed builder: DB is the concrete builder type, but only setOnDismissListener returns DB.
 * The other setters return the raw DialogBuilderMessage, so a chain through them loses the
 * concrete type.
 */
public interface DialogBuilderMessage<DB extends DialogBuilderMessage> extends DialogBuilder<DB, DialogMessage> {
    /**
     * <p/>
     * Add a new <code>Button</code> to the dialog.
     *
     * @param textResource Provide a resource ID for the button text.
     * @param listener     Provide the click listener for the button.
     * @return DialogBuilder object.
     */
    DialogBuilderMessage addButton(int textResource, OnClickListener listener);

    /**
     * <p/>
     * Add a new <code>Button</code> to the dialog.
     *
     * @param text     Provide a char sequence for the button text.
     * @param listener Provide the click listener for the button.
     * @return DialogBuilder object.
     */
    DialogBuilderMessage addButton(CharSequence text, OnClickListener listener);

    DialogBuilderMessage addButton(TextRes textRes, OnClickListener listener);

    /**
     * <p/>
     * Adds an ok button to the dialog.
     *
     * @param listener Provide a listener.
     * @return DialogBuilder object.
     */
    DialogBuilderMessage addButtonOk(OnClickListener listener);

    /**
     * <p/>
     * Adds a cancel button to the dialog.
     *
     * @param listener Provide a listener.
     * @return DialogBuilder object.
     */
    DialogBuilderMessage addButtonCancel(OnClickListener listener);

    /**
     * <p/>
     * Adds a yes button to the dialog.
     *
     * @param listener Provide a listener.
     * @return DialogBuilder object.
     */
    DialogBuilderMessage addButtonYes(OnClickListener listener);

    /**
     * <p/>
     * Adds a no button to the dialog.
     *
     * @param listener Provide a listener.
     * @return DialogBuilder object.
     */
    DialogBuilderMessage addButtonNo(OnClickListener listener);

    /**
     * <p/>
     * Creates a Dialog with the current parameters.
     *
     * @return Dialog object.
     */
    DialogMessage create();

    /**
     * <p/>
     * Sets a message.
     *
     * @param message Message resource.
     * @return Dialog Builder object.
     */
    DialogBuilderMessage setMessage(int message);

    /**
     * <p/>
     * Sets the title for this dialog.
     *
     * @param title Title resource.
     * @return Dialog Builder object.
     */
    DialogBuilderMessage setTitle(int title);

    /**
     * <p/>
     * Sets a message.
     *
     * @param message Message text.
     * @return Dialog Builder object.
     */
    DialogBuilderMessage setMessage(CharSequence message);

    /**
     * <p/>
     * Sets a message.
     *
     * @param message Message text.
     * @return Dialog Builder object.
     */
    DialogBuilderMessage setMessage(TextRes message);

    /**
     * <p/>
     * Sets the dialog title
     *
     * @param titleText the title text
     */
    DialogBuilderMessage setTitle(CharSequence titleText);


    /**
     * <p/>
     * Sets the dialog title
     *
     * @param title the title text
     */
    DialogBuilderMessage setTitle(TextRes title);

    /**
     * <p/>
     * Sets a custom view for the message dialog.
     *
     * @param contentView the custom view
     * @return Dialog Builder object.
     */
    DialogBuilderMessage setView(View contentView);

    /**
     * Shortcut used by DialogBuilderFactory.showMessageDialog and Dlg.showMessage; Dlg passes a
     * null title for its variants without a title.
     */
    public DialogMessage createMessageDialog(TextRes title, TextRes message);

    /**
     * Listener order follows the name: the no listener first, then the yes listener.
     */
    public DialogMessage createNoYesDialog(TextRes header, TextRes message, OnClickListener onNoClickListener, OnClickListener onYesClickListener);

    /**
     * Takes the yes listener first, the reverse of createNoYesDialog; mixing up the two orders
     * swaps the button actions.
     */
    @Deprecated
    public DialogMessage createYesNoDialog(TextRes header, TextRes message, OnClickListener onYesClickListener, OnClickListener onNoClickListener);

    /**
     * The listener is typed on DialogMessage because create() yields a DialogMessage; returning DB
     * keeps the concrete builder type for chaining.
     */
    public DB setOnDismissListener(Dialog.ListenerOnDismiss<DialogMessage> listener);
}
