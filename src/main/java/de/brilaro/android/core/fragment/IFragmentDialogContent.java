package de.brilaro.android.core.fragment;

import android.view.View;

/**
 * The content of an {@link IFragmentDialog}: its view and its show and dismiss hooks.
 */
public interface IFragmentDialogContent {
    void onCreate(IFragmentDialog dialog);

    View createContentView(IFragmentDialog dialog);

    void onBeforeShow(IFragmentDialog dialog);

    /**
     * Called on dismiss(); call dialog.dismissNow() to really dismiss.
     */
    void onDismissRequested(IFragmentDialog dialog);

    void onBeforeDismiss(IFragmentDialog dialog);

    void onAfterDismiss(IFragmentDialog dialog);
}
