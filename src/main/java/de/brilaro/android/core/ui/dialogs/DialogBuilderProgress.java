package de.brilaro.android.core.ui.dialogs;

import android.view.View;

import de.brilaro.android.core.ui.TextRes;

import java.util.concurrent.Future;

/**
 * Builder for progress dialogs.
 */
public interface DialogBuilderProgress extends DialogBuilder {
    DialogBuilderProgress setTitle(TextRes title);

    DialogBuilderProgress setMessage(TextRes message);

    DialogBuilderProgress setView(View view);

    DialogBuilderProgress setIndeterminate(boolean indeterminate);

    DialogProgress create();

    /**
     * Creates a dialog that follows the given future: shown while it runs, dismissed when it is
     * done.
     */
    DialogProgress createProgressDialog(TextRes title, TextRes message, Future<?> future);
}
