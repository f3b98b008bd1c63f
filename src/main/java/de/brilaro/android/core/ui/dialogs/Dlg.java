package de.brilaro.android.core.ui.dialogs;

import android.content.Context;

import de.brilaro.android.core.ui.TextRes;

/**
 * Convenience class for global access
 */
public class Dlg {

    private Dialog mDialog;

    private Dlg(Dialog dialog) {
        mDialog = dialog;
    }

    /**
     * Shows a simple message without a title.
     *
     * @param context for resources e.g. Application Context
     * @param msg     message as Resource.
     */
    public static DialogMessage showMessage(Context context, int msg) {
        // The title is passed as null; how a missing title is rendered is up to the registered
        // DialogBuilderMessage.
        return showMessage(context, null, TextRes.from(msg));
    }

    /**
     * Shows a simple message without a title.
     *
     * @param context for resources e.g. Application Context
     * @param msg     message as String.
     */
    public static DialogMessage showMessage(Context context, String msg) {
        return showMessage(context, null, TextRes.from(msg));
    }

    /**
     * Shows a simple message without a title.
     *
     * @param context for resources e.g. Application Context
     * @param msg     message as TextRes.
     */
    public static DialogMessage showMessage(Context context, TextRes msg) {
        return showMessage(context, null, msg);
    }

    /**
     * Shows a message Dialog with a title.
     *
     * @param context      for resources e.g. Application Context
     * @param titleRessoId Resource ID of the header text.
     * @param message      message as resource ID.
     */
    public static DialogMessage showMessage(Context context, int titleRessoId, int message) {

        // Both resource IDs are wrapped as TextRes, and the dialog is already shown when it is
        // returned.
        return buildMessage(context).createMessageDialog(TextRes.from(titleRessoId), TextRes.from(message)).show();

    }

    /**
     * Shows a message Dialog with a title.
     *
     * @param context     for resources e.g. Application Context
     * @param titleString the header text.
     * @param message     message as String.
     */
    public static DialogMessage showMessage(Context context, String titleString, String message) {

        return buildMessage(context).createMessageDialog(TextRes.from(titleString), TextRes.from(message)).show();

    }


    /**
     * Shows a message Dialog with a title.
     *
     * @param context for resources e.g. Application Context
     * @param title   the header text.
     * @param message message as TextRes.
     */
    public static DialogMessage showMessage(Context context, TextRes title, TextRes message) {
        return buildMessage(context).createMessageDialog(title, message).show();
    }


    /**
     * Returns a new DialogBuilderMessage.
     *
     * @param context for resources e.g. Application Context
     */
    public static DialogBuilderMessage buildMessage(Context context) {
        // Each call returns a new builder of the class currently registered in
        // DialogBuilderFactory, so a later setDialogBuilderMessage affects only later calls.
        return DialogBuilderFactory.getInstance().newDialogBuilderMessage(context);
    }


    /**
     * Returns a new DialogBuilderContent which can be built to have whatever content you want inside.
     *
     * @param context for resources e.g. Application Context
     */
    public static DialogBuilderContent buildContent(Context context) {
        // Returns an unconfigured builder; nothing is shown until create() and show() are called
        // on the result.
        return DialogBuilderFactory.getInstance().newDialogBuilderContent(context);
    }

    /**
     * Returns a new DialogBuilderArray.
     *
     * @param context for resources e.g. Application Context
     */
    public static <Type> DialogBuilderArray buildArray(Context context) {
        // A builder of the class registered in DialogBuilderFactory, by default the views
        // library's DefaultDialogBuilderArray.
        return DialogBuilderFactory.getInstance().newDialogBuilderArray(context);
    }


    /**
     * Returns a new DialogBuilderNumber.
     *
     * @param context for resources e.g. Application Context
     */
    public static DialogBuilderNumber buildNumber(Context context) {
        return DialogBuilderFactory.getInstance().newDialogBuilderNumber(context);
    }
}
