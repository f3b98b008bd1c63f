/*
 * Lets a state view supply its own animations for a switch, one per direction, chosen by the
 * reverse flag.
 */
package de.brilaro.android.core.ui.lifecycle;

import android.content.Context;
import android.view.animation.Animation;

/**
 * A view of a state that animates its own appearing and disappearing on a state switch. A null
 * animation means the view switches without one.
 */
public interface CustomSwitchingAnimation {
    Animation getAppearAnimation(Context context, boolean reverse);

    Animation getDisappearAnimation(Context context, boolean reverse);
}
