/*
 * Describes a builder for a dialog that lists items of Type: a title, the items, an optional
 * anchor view with its side, and a click listener, with create narrowed to DialogArray.
 */
package de.brilaro.android.core.ui.dialogs;

import android.view.View;

import de.brilaro.android.core.ui.TextRes;

import java.util.List;

/**
 * Builder for dialogs that list items; a tap reports the item.
 */
public interface DialogBuilderArray<Type> extends DialogBuilder {
    /**
     * The setters return the raw DialogBuilderArray, so a chain of calls loses the Type parameter.
     */
    DialogBuilderArray setTitle(TextRes title);

    DialogBuilderArray setTitle(CharSequence title);

    DialogBuilderArray setTitle(int idTitle);

    DialogBuilderArray setContent(List<Type> content);

    DialogBuilderArray setAnchor(View anchor);

    DialogBuilderArray setAnchor(View anchor, LocToAnchor locToAnchor);

    DialogBuilderArray setListenerOnItemClicked(ListenerOnItemClicked listener);

    DialogArray create();

    interface ListenerOnItemClicked<Type> {
        /**
         * The listener receives the dialog, the id and the item that was tapped.
         */
        void onItemClicked(DialogArray dialog, int id, Type item);
    }
}
