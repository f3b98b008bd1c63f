/*
 * Asks the input method service to hide the soft keyboard of the window holding the given view,
 * logs the outcome and returns whether the request took effect.
 */
package de.brilaro.android.core.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import de.brilaro.core.log.Log;

public class UtilsView {

    public static boolean closeOpenIME(Context ctx, View view) {
        InputMethodManager ime = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves a keyboard opened with SHOW_FORCED showing.
        boolean b =  ime.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        if (b == false) {
            Log.w(UtilsView.class, "was not able to close keyboard");
        } else {
            Log.w(UtilsView.class, "closed IME keyboard");
        }
        return b;
    }
}
