/*
 * Describes a builder for a number dialog with a minimum, a maximum and a start value. It can also
 * wrap the wheel and report value changes.
 */
package de.brilaro.android.core.ui.dialogs;

import android.view.View;

import de.brilaro.android.core.ui.TextRes;

/**
 * Builder for dialogs that pick a number from a range.
 */
public interface DialogBuilderNumber<DB extends DialogBuilderNumber> extends DialogBuilder<DB, DialogNumber> {
    /**
     * DB is the concrete builder, so the title and anchor setters return it for chaining.
     */
    DB setTitle(TextRes title);

    DB setTitle(CharSequence title);

    DB setTitle(int idTitle);

    DB setAnchor(View anchor);

    DB setAnchor(View anchor, LocToAnchor locToAnchor);

    /**
     * These setters return the raw DialogBuilderNumber, so a chain loses the DB type after them.
     */
    DialogBuilderNumber setMinValue(int minValue);

    DialogBuilderNumber setMaxValue(int maxValue);

    DialogBuilderNumber setValue(int value);

    DialogBuilderNumber setListenerOnValueChanged(ListenerOnValueChanged listener);

    DialogBuilderNumber setWrapSelectorWheel(boolean wrapSelectorWheel);

    DialogNumber create();

    interface ListenerOnValueChanged {
        /**
         * The listener receives the dialog and both the old and the new value.
         */
        void onValueChanged(DialogNumber dialog, int oldValue, int newValue);
    }
}
