package de.brilaro.android.core.ui.dialogs;

/**
 * <h1>Basic structure of a dialog</h1>
 * <p/>
 * <h2>Creating dialogs</h2>
 * <p/>
 * To get a <code>DialogBuilder</code> implementation you should
 * use the <code>DialogBuilderFactory</code>.
 * <code>DialogBuilderFactory.getInstance().newDialogBuilderMessage(context)</code> returns by default a
 * <code>DefaultDialogBuilderMessage</code> but you can override these implementations with
 * <code>DialogBuilderFactory.getInstance().setDialogBuilderMessage(MyDialogBuilderMessage.class)</code> to customize your
 * dialogs. See <code>de.brilaro.android.core.ui.dialogs.DialogBuilderFactory</code> for more information.
 * <p/>
 * You can directly show dialogs with the static <code>DialogBuilderFactory.show...Dialog</code> methods.
 */
public interface Dialog<D extends Dialog> {
    /**
     * <p/>
     * Sets a <code>ListenerOnDismiss</code> listener on this
     * dialog.
     *
     * @param listenerOnDismiss Provide the listener.
     */
    void setOnDismissListener(ListenerOnDismiss<D> listenerOnDismiss);

    /**
     * <p/>
     * Shows the dialog.
     *
     * @return Dialog object.
     */
    D show();

    /**
     * <p/>
     * Dismiss the dialog.
     *
     * @return Dialog object.
     */
    D dismiss();

    /**
     * <h1>ListenerOnDismiss</h1>
     * <p/>
     * <h2>Callback method</h2>
     * <p/>
     * <code>onDismiss(D dialog)</code>
     */
    public static interface ListenerOnDismiss<D extends Dialog> {
        /**
         * <p/>
         * Gets invoked by the dialog if the dialog
         * gets dismissed.
         *
         * @param dialog Provide the calling dialog object.
         */
        void onDismiss(D dialog);
    }
}
