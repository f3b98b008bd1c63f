package de.brilaro.android.core.ui.dialogs;

/**
 * Common contract of all dialog builders: DB is the concrete builder type, D the dialog it
 * creates.
 */
public interface DialogBuilder<DB extends DialogBuilder, D extends Dialog> {
    /**
     * Whether the back key and a touch outside cancel the dialog.
     */
    DB setCancelable(boolean cancelable);

    /**
     * Creates a dialog with the current parameters; it is not shown yet.
     */
    D create();

    DB setOnDismissListener(Dialog.ListenerOnDismiss<D> listenerOnDismiss);
}
