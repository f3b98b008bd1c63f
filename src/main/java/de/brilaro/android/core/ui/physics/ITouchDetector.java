package de.brilaro.android.core.ui.physics;

import android.view.MotionEvent;
import android.view.View;

/**
 * Connects a touch-driven scroller to its owner. The owner receives the TouchListener callbacks
 * and controls motion and limits through the methods below.
 */
public interface ITouchDetector {
    interface TouchListener {
        /**
         * MVW_SlideListHorz uses this callback to snap the child nearest the centre.
         */
        void TD_onIdle();

        /**
         * a modified version of {@link #TD_onFling(float, float)} which provides the positional
         * deviation from the corresponding point of the last {@link #TD_onLateTouch(float, float)} call.
         * 
         * @param dx
         * @param dy
         */
        void TD_onImmediateTouch(float dx, float dy);

        /**
         * a modified version of {@link #TD_onFling(float, float)} which provides the positional
         * coordinate of last touch position since the touch occured. NOTE: because of performance reasons,
         * this event may be fired very quent ly. you should prevent to perform any calculation in this
         * callback if possible. using the other callback ({@link #TD_onImmediateTouch(float, float)} seems
         * to be a better choice.
         * 
         * @param dx
         * @param dy
         */
        void TD_onLateTouch(float dx, float dy);

        /**
         * called when the pointer starts to move so fast that a fling would occur if released. furthermore
         * the pointer is supposed not to be released for any further occurs.
         * 
         * @param xVelocity
         * @param yVelocity
         */
        void TD_onFling(float xVelocity, float yVelocity);
        
        /**
         * TouchDown Event
         * @param x
         * @param y
         */
        void TD_downAt(int x, int y);
        /**
         * 
         * @param x
         * @param y
         * @return true if consumed (and we don't want to check further) - otherwise false and we may detect a click
         */
        boolean TD_longClickAt(int x, int y);
        
        /**
         * returns a possible clicked position immediately after touch_up if is not in movement
         */
        void TD_upAt(int x, int y);
        void TD_clickAt(int x, int y);
    }

    boolean onTouch(View view, MotionEvent event);

    void stop();

    void snapBack();
    
    void snapTo(int position);

    /**
     * The Dynamics object carries the position, velocity and limits used between touches.
     */
    void setDynamics(Dynamics dynamics);

    boolean scrollInsideMinLimitIfNeeded(int minLimit);

    boolean scrollInsideMaxLimitIfNeeded(int maxLimit);

    boolean isTouch();

    void offsetDynamics(int offset);
    
    void setScrollAlways(boolean scrollAlways);
    
    void setScrollingIsAllowed(boolean scrollingIsAllowed);
}
