package de.brilaro.android.core.ui.dialogs;

import android.content.Context;

/**
 * A builder created by DialogBuilderFactory receives its context through onCreate.
 */
public interface ContextContainer {
    void onCreate(Context context);

    Context getContext();
}
