package de.brilaro.android.core.listener;

import java.util.Date;

/**
 * Entprellt einen Runnable: dient sich entprellt Aktionen auszufuehren, zB. Speichern nach Aenderung des Textes in einem EditText Feld
 *
 */
public abstract class RunnableDebounced implements Runnable{
    private static final long TIME_TO_DEBOUNCE = 300; //==3tel Sekunde
    long mTime = 0;

    @Override
    public void run() {
        long time = new Date().getTime();

        // Calls within 300 ms of the last accepted run are dropped, not deferred; an mTime of zero
        // lets the first run through.
        if(mTime == 0 || (time - mTime) > TIME_TO_DEBOUNCE){
            mTime = time;
            runDebounced();
        }

    }

    protected abstract void runDebounced();
}
