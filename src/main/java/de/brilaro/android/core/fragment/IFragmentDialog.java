package de.brilaro.android.core.fragment;

/**
 * A dialog whose content and dismissal are decided by an {@link IFragmentDialogContent}.
 */
public interface IFragmentDialog {
    void show();

    /**
     * Asks the content to dismiss; the content decides whether to call {@link #dismissNow()}.
     */
    void dismiss();

    void dismissNow();

    boolean isCanceledOnTouchOutside();

    void setCanceledOnTouchOutside(boolean cancel);
}
