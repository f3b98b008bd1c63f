package de.brilaro.android.core.ui.dialogs;

import de.brilaro.android.core.ui.TextRes;

/**
 * A dialog that shows the progress of a task.
 */
public interface DialogProgress extends Dialog<DialogProgress> {
    /**
     * @param percent the done fraction, 0..1
     */
    void setProgress(float percent);

    void setMax(int max);

    int getMax();

    void setMessage(TextRes msg);

    void setTitle(TextRes title);

    void setIndeterminate(boolean indeterminate);

    /**
     * Whether the user may cancel the task by cancelling the dialog.
     */
    void setTaskCancelable(boolean cancelable);

    void setListenerOnCanceled(ListenerOnCanceled listenerOnCanceled);

    interface ListenerOnCanceled {
        void onCanceled();
    }
}
