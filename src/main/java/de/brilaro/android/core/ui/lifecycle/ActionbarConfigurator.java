/*
 * Callback that sets up an activity's action bar for one state.
 */
package de.brilaro.android.core.ui.lifecycle;

import android.app.Activity;

/**
 * Applies a state's action bar setup to the activity.
 */
public interface ActionbarConfigurator {
    void applyConfiguration(Activity activity);
}
