/*
 * Base for dialog builders that keeps the dismiss listener for subclasses and returns the builder
 * itself so setter calls chain.
 */
package de.brilaro.android.core.ui.dialogs.androidstandard;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilder;

public abstract class AbsDefaultBuilder<DB extends DialogBuilder, D extends Dialog> implements DialogBuilder<DB, D> {

    protected Dialog.ListenerOnDismiss<D> mListenerOnDismiss;


    @Override
    public DB setOnDismissListener(Dialog.ListenerOnDismiss<D> l) {
        mListenerOnDismiss = l;
        // Unchecked cast; subclasses must declare themselves as DB for callers to keep the
        // concrete builder type.
        return (DB) this;
    }
}
