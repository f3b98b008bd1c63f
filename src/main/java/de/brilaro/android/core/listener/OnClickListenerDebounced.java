/*
 * Debounces clicks: onClick forwards to the subclass's onClickDebounced only when more than 300 ms
 * have passed since the last forwarded click, and the first click always passes because mTime
 * starts at 0.
 */
package de.brilaro.android.core.listener;

import android.view.View;

import java.util.Date;

/**
 * helper dient um OnclickListener zu entprellen
 *
 */
public abstract class OnClickListenerDebounced implements View.OnClickListener{

    private static final long TIME_TO_DEBOUNCE = 300; //==3tel Sekunde
    long mTime = 0;

    @Override
    public void onClick(View v) {
        long time = new Date().getTime();

        if(mTime == 0 || (time - mTime) > TIME_TO_DEBOUNCE){
            mTime = time;
            onClickDebounced (v);
        }

    }

    protected abstract void onClickDebounced(View v);


}
