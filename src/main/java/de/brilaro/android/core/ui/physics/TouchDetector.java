package de.brilaro.android.core.ui.physics;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;

/**
 * Touch Handler, which generates a click, if we touched and let go on the same
 * position on the screen.
 * <p/>
 * Otherwise a scroll is performed. The scroll also uses the {@link Dynamics}
 * and
 * the time.
 */
public class TouchDetector implements ITouchDetector, View.OnTouchListener {
    public static final int LAYOUTMODE_VERTICAL = 0;
    public static final int LAYOUTMODE_HORIZONTAL = (1);
    /**
     * Velocity tracker unit in milliseconds, giving pixels per second.
     */
    private static final int PIXELS_PER_SECOND = 1000;
    private static final int SCROLL_STATE_FLING = 1;
    private static final int SCROLL_STATE_IDLE = 0;
    private static final int SCROLL_STATE_TOUCH_IMMEDIATE_SCROLL = 2;
    private static final int SCROLL_STATE_TOUCH_LATE_SCROLL = 3;
    private static final int TOUCH_IMMEDIATE_SCROLL_THRESHOLD = 10;
    private static final int TOUCH_LATE_SCROLL_THRESHOLD = 60;
    private static final int TOUCH_LATE_SCROLL_TIME = 300;
    private static final int TOUCH_STATE_CLICK = 1;
    /**
     * Touch state order matters: the release path treats every state from IMMEDIATE_SCROLL upward
     * as a scroll.
     */
    private static final int TOUCH_STATE_IMMEDIATE_SCROLL = 2;
    private static final int TOUCH_STATE_LATE_SCROLL = 3;
    private static final int TOUCH_STATE_LONG_CLICK = 4;
    private static final int TOUCH_STATE_RESTING = 0;
    private Dynamics m_dynamics;
    private Runnable m_dynamicsRunnable;
    private boolean m_isScrollAllowed;
    private Runnable m_longPressRunnable;
    private float m_maximumVelocity;
    private ITouchDetector.TouchListener m_target;
    private View m_targetView;
    private int m_touchImmediateScrollThreshold = 10;
    private int m_touchLateScrollThreshold = 60;
    /**
     * Milliseconds of uptime since touch down.
     */
    private int m_touchLateScrollTime = 300;
    private int m_touchStartX;
    private int m_touchState = 0;
    private int m_scrollState = 0;
    private int m_touchStartY;
    private long m_touchStartTime;
    private VelocityTracker m_velocityTracker;
    private boolean m_scrollAlways = false;
    private boolean mIsFlingAllowed;
    /**
     * Any value other than LAYOUTMODE_VERTICAL is handled as horizontal.
     */
    private int mLayoutMode = LAYOUTMODE_VERTICAL;
    private int m_scrollStartX;
    private int m_scrollStartY;
    private float mLastVelocity = 0f;

    /**
     * Construct a new TouchHandler, using the target as callback for the
     * results.
     */
    public TouchDetector(TouchListener target, View targetView, int layoutMode) {
        // A null target is rejected here; targetView is dereferenced just below and must not be
        // null either.
        if (target == null) {
            throw new IllegalStateException();
        }
        m_target = target;

        m_maximumVelocity = ViewConfiguration
                .get(targetView.getContext())
                .getScaledMaximumFlingVelocity();

        // Replaces the default of 10 with the platform touch slop for this display.
        m_touchImmediateScrollThreshold = ViewConfiguration
                .get(targetView.getContext())
                .getScaledTouchSlop();
        m_targetView = targetView;

        mLayoutMode = layoutMode;
    }

    /**
     * this method will be called, when the scroll would be responsible for
     * resolving any over-, or underscroll (for example, when the content
     * moves onto one border)
     */
    @Override
    public void snapBack() {
        // set the min and max values to the scroll position at touch start
        int scrollStart = mLayoutMode == LAYOUTMODE_VERTICAL ? m_scrollStartY : m_scrollStartX;
        m_dynamics.setCurrentMaxPosition(-scrollStart);
        // Pins min and max to the scroll at touch start, so the next settle returns there.
        m_dynamics.setCurrentMinPosition(-scrollStart);
    }

    /**
     * Snaps the view to the given position.
     */
    @Override
    public void snapTo(int position) {
        // Does nothing when both limits already equal the position; otherwise re-enables
        // scrolling, which stop() clears, before settling.
        if (m_dynamics.getCurrentMinPosition() != position
                || m_dynamics.getCurrentMaxPosition() != position) {

            setScrollingIsAllowed(true);

            m_dynamics.setCurrentMaxPosition(position);
            m_dynamics.setCurrentMinPosition(position);
            scrollInsideLimitsIfNeeded();
        }
    }

    public void setTouchImmediateScrollThreshold(int threshold) {
        m_touchImmediateScrollThreshold = threshold;
    }

    public void setTouchLateScrollThreshold(int threshold) {
        m_touchLateScrollThreshold = threshold;
    }

    @Override
    public void setScrollAlways(boolean scrollAlways) {
        m_scrollAlways = scrollAlways;
    }

    /**
     * Check if the current state is in a non-scrolling state.
     */
    public boolean isAtRest() {
        // Scroll state is separate from touch state; a touch that is still only a click leaves it
        // idle.
        return m_scrollState == SCROLL_STATE_IDLE;
    }

    /**
     * Returns one of the SCROLL_STATE constants.
     */
    public int getScrollState() {
        return m_scrollState;
    }

    // ////////////////////////////////////////////////////////////////
    // Touch Handling Methods
    // ////////////////////////////////////////////////////////////////

    // Schedule a check for a long press.
    private void startLongPressCheck(View v) {
        if (m_longPressRunnable == null) {
            // Created once, so it reports positions through the view passed to the first call; it
            // fires after the long-press timeout only if no scroll or release has left the CLICK
            // state.
            m_longPressRunnable = new Runnable() {
                @Override
                public void run() {
                    // If we still have a touch-down, generate a long press.
                    if (m_touchState == TOUCH_STATE_CLICK) {
                        if (m_target.TD_longClickAt(
                                screen2ViewX(v, m_touchStartX),
                                screen2ViewY(v, m_touchStartY))) {
                            // Leaving the CLICK state stops ACTION_UP from also reporting a click;
                            // since LONG_CLICK is at least IMMEDIATE_SCROLL, the release still
                            // computes a fling velocity.
                            m_touchState = TOUCH_STATE_LONG_CLICK;
                        }
                    }
                }
            };
        }

        v.postDelayed(m_longPressRunnable, ViewConfiguration.getLongPressTimeout());
    }

    @Override
    public boolean isTouch() {
        return m_touchState != TOUCH_STATE_RESTING;
    }

    private void startTouch(View v, MotionEvent event) {
        // Cancels any running fling and recycles a tracker left from a previous gesture before new
        // start values are taken.
        stop();
        m_touchStartX = (int) event.getX();
        m_touchStartY = (int) event.getY();
        m_touchStartTime = SystemClock.uptimeMillis();
        m_scrollStartX = v.getScrollX();
        // Drag scrolling is measured from these start values.
        m_scrollStartY = v.getScrollY();

        startLongPressCheck(v);

        m_velocityTracker = VelocityTracker.obtain();
        m_velocityTracker.addMovement(event);
        m_touchState = TOUCH_STATE_CLICK;

        m_isScrollAllowed = true;

        mIsFlingAllowed = true;

        // Requires setDynamics to have been called earlier; the dynamics is never created here.
        m_dynamics.resetMaxMinPosition();
    }

    /**
     * Enable or disable scrolling.
     */
    @Override
    public void setScrollingIsAllowed(boolean allowed) {
        m_isScrollAllowed = allowed;
    }

    /**
     * Stop the current scroll operation immediately.
     */
    @Override
    public void stop() {
        m_isScrollAllowed = false;
        if (m_targetView != null) {
            m_targetView.removeCallbacks(m_dynamicsRunnable);
        }
        if (m_velocityTracker != null) {
            m_velocityTracker.recycle();
            m_velocityTracker = null;
        }
        m_scrollState = SCROLL_STATE_IDLE;
    }

    private void endTouch(final View v, float velocity) {
        if (m_velocityTracker != null) {
            m_velocityTracker.recycle();
            m_velocityTracker = null;
        }

        // Don't call the long press, if I already started scrolling.
        if (m_longPressRunnable != null) {
            v.removeCallbacks(m_longPressRunnable);
        }

        mLastVelocity = velocity;

        if (m_dynamicsRunnable == null) {

            // Created once and reused, so it keeps scrolling the view passed to the first endTouch
            // call.
            m_dynamicsRunnable = new Runnable() {
                @Override
                public void run() {
                    // Make sure, we don't continue to fling if the dynamics
                    // field becomes null in the meantime.
                    if (m_dynamics != null && m_isScrollAllowed) {
                        boolean more = m_dynamics.update(AnimationUtils.currentAnimationTimeMillis());
                        // check if we are vertical or horizontal scrolling
                        if (mLayoutMode == LAYOUTMODE_VERTICAL) {
                            // Dynamics positions are the negated scroll offset, so a dynamics
                            // position of -150 scrolls the view to 150.
                            v.scrollTo(0, (int) -m_dynamics.getPosition());
                        } else {
                            v.scrollTo((int) -m_dynamics.getPosition(), 0);
                        }
                        if (more) {
                            // If we started sliding, notify the flinging
                            // method.
                            if (mIsFlingAllowed && m_scrollState != SCROLL_STATE_FLING) {
                                m_scrollState = SCROLL_STATE_FLING;
                                if (mLayoutMode == LAYOUTMODE_VERTICAL) {
                                    m_target.TD_onFling(0, mLastVelocity);
                                } else {
                                    m_target.TD_onFling(mLastVelocity, 0);
                                }
                            }
                            // Reposts itself about every 16 ms while the dynamics reports more
                            // motion; stop() removes it and clears m_isScrollAllowed, so a frame
                            // still queued does nothing.
                            v.postDelayed(this, 16);
                        } else {
                            m_scrollState = SCROLL_STATE_IDLE;
                            // Notify the target, that we are idle
                            m_target.TD_onIdle();
                        }
                    }
                }
            };
        }

        // Start the dynamics from the current scroll position
        if (m_dynamics != null) {
            // check if we are vertical or horizontal scrolling
            if (mLayoutMode == LAYOUTMODE_VERTICAL) {
                // Restarts the dynamics from the current scroll with the given velocity, which
                // callers also use to pass a distance to a limit.
                m_dynamics.setState(-v.getScrollY(),
                        velocity, AnimationUtils.currentAnimationTimeMillis());
            } else {
                m_dynamics.setState(-v.getScrollX(),
                        velocity, AnimationUtils.currentAnimationTimeMillis());
            }
            v.post(m_dynamicsRunnable);
        }

        m_touchState = TOUCH_STATE_RESTING;
    }

    public void resetDynamics() {
        if (m_targetView != null) {
            if (mLayoutMode == LAYOUTMODE_VERTICAL) {
                // Aligns the dynamics with the current scroll and zero velocity; requires a
                // dynamics to be set.
                m_dynamics.setState(-m_targetView.getScrollY(), 0,
                        AnimationUtils.currentAnimationTimeMillis());
            } else {
                m_dynamics.setState(-m_targetView.getScrollX(), 0,
                        AnimationUtils.currentAnimationTimeMillis());
            }
        }
    }

    /**
     * Offsets the dynamics and the scroll to the new destination.
     */
    @Override
    public void offsetDynamics(int offset) {
        if (mLayoutMode == LAYOUTMODE_VERTICAL) {
            if (m_targetView != null) {
                // Shifts the dynamics and the drag start together, keeping the sign rule: offset
                // 20 turns position -100 into -80 and start scroll 100 into 80.
                m_dynamics.offsetPosition(offset);
            }
            m_scrollStartY -= offset;
        } else {
            if (m_targetView != null) {
                m_dynamics.offsetPosition(offset);
            }
            m_scrollStartX -= offset;
        }
    }

    /**
     * Add the View port to the given {@link MotionEvent} coordinates. Used to
     * transform the coordinates of a MotionEvent to direct coordinates relative
     * to the top-left corner of the logical View, instead of relative to the
     * top-left corner of the screen or HW canvas.
     */
    public void screen2View(MotionEvent e) {
        screen2View(m_targetView, e);
    }

    /**
     * Add the View port to the given {@link MotionEvent} coordinates. Used to
     * transform the coordinates of a MotionEvent to direct coordinates relative
     * to the top-left corner of the logical View, instead of relative to the
     * top-left corner of the screen or HW canvas.
     */
    public void screen2View(View v, MotionEvent e) {
        // Changes the event in place: y 40 with scrollY 200 becomes 240.
        e.setLocation(e.getX() + v.getScrollX(),
                e.getY() + v.getScrollY());
    }

    /**
     * Add the current horizontal scrolling of the target view to the given
     * coordinate.
     */
    public int screen2ViewX(int x) {
        return screen2ViewX(m_targetView, x);
    }

    /**
     * Add the current horizontal scrolling to the given coordinate. Used to
     * transform a screen coordinate into a world coordinate.
     */
    public int screen2ViewX(View v, int x) {
        return v.getScrollX() + x;
    }

    /**
     * Add the current vertical scrolling of the target view to the given
     * coordinate.
     */
    public int screen2ViewY(int y) {
        return screen2ViewY(m_targetView, y);
    }

    /**
     * Add the current vertical scrolling to the given coordinate. Used to
     * transform a screen coordinate into a world coordinate.
     */
    public int screen2ViewY(View v, int y) {
        return v.getScrollY() + y;
    }

    /**
     * Replace the current {@link Dynamics} used with another.
     */
    @Override
    public void setDynamics(Dynamics dynamics) {
        if (m_dynamics != null) {
            // The new dynamics takes over position and velocity so swapping it does not make the
            // content jump; the argument must then be non-null.
            dynamics.setState(m_dynamics.getPosition(), m_dynamics.getVelocity(),
                    AnimationUtils.currentAnimationTimeMillis());
        }
        m_dynamics = dynamics;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Later callbacks use the view that sent the latest event.
        m_targetView = v;
        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                float velocity = 0;

                if (m_touchState == TOUCH_STATE_CLICK) {
                    m_target.TD_clickAt(screen2ViewX(v, x), screen2ViewY(v, y));
                    // A click ends without a fling notification even if the release triggers a
                    // settle animation.
                    mIsFlingAllowed = false;
                }
                // If we exited a scroll, then initiate a fling.
                else if (m_touchState >= TOUCH_STATE_IMMEDIATE_SCROLL) {
                    if (m_velocityTracker != null) { // the velocity tracker
                        // may already have been recycled
                        m_velocityTracker.addMovement(event);
                        // Units of 1000 give pixels per second, clamped to the scaled maximum
                        // fling velocity.
                        m_velocityTracker.computeCurrentVelocity(PIXELS_PER_SECOND,
                                m_maximumVelocity);
                        // check if we are vertical or horizontal scrolling
                        if (mLayoutMode == LAYOUTMODE_VERTICAL) {
                            velocity = m_velocityTracker.getYVelocity();
                        } else {
                            velocity = m_velocityTracker.getXVelocity();
                        }
                    }
                }

                endTouch(v, velocity);
                m_target.TD_upAt(screen2ViewX(v, x), screen2ViewY(v, y));
                break;

            case MotionEvent.ACTION_DOWN:
                startTouch(v, event);
                m_target.TD_downAt(screen2ViewX(v, x), screen2ViewY(v, y));
                break;

            case MotionEvent.ACTION_MOVE:
                if (m_touchState == TOUCH_STATE_IMMEDIATE_SCROLL) {
                    if (m_velocityTracker != null) {
                        if (startLateScrollIfNeeded(v, x, y)) {
                            m_velocityTracker.addMovement(event);
                            m_target.TD_onLateTouch(m_velocityTracker.getXVelocity(),
                                    m_velocityTracker.getYVelocity());
                        }
                    }
                } else if (m_touchState == TOUCH_STATE_CLICK) {
                    if (m_velocityTracker != null) {
                        if (startImmediateScrollIfNeeded(v, x, y)) {
                            m_velocityTracker.addMovement(event);
                            m_target.TD_onImmediateTouch(m_velocityTracker.getXVelocity(),
                                    m_velocityTracker.getYVelocity());
                        }
                    }
                }

                if ((m_scrollAlways || m_touchState >= TOUCH_STATE_IMMEDIATE_SCROLL)
                        && m_isScrollAllowed) {
                    // Add movement to velocity tracker
                    if (m_velocityTracker != null) {
                        m_velocityTracker.addMovement(event);
                    }

                    // check if we are vertical or horizontal scrolling
                    if (mLayoutMode == LAYOUTMODE_VERTICAL) {
                        // New scroll equals scroll at touch start plus finger travel: start scroll
                        // 100, down at y 500, now at y 450 gives scrollTo 150.
                        v.scrollTo(0, m_scrollStartY + (m_touchStartY - y));
                    } else {
                        v.scrollTo(m_scrollStartX + (m_touchStartX - x), 0);
                    }
                }
                break;

            default:
                // Cancel and any action whose code differs from DOWN, MOVE and UP, such as pointer
                // actions carrying index bits, ends the touch with no velocity and without
                // TD_upAt.
                endTouch(v, 0);
                break;
        }
        // Consumes every event so the view keeps receiving the rest of the gesture.
        return true;
    }

    // If we are still at the click state, then detect if we are still
    // touching
    // at the same general place.
    private boolean startImmediateScrollIfNeeded(View v, int x, int y) {
        // The slop is a square box, not a circle: with slop 16 and a start at (100,100), a move to
        // (117,100) starts scrolling.
        if (x < m_touchStartX - m_touchImmediateScrollThreshold
                || x > m_touchStartX + m_touchImmediateScrollThreshold
                || y < m_touchStartY - m_touchImmediateScrollThreshold
                || y > m_touchStartY + m_touchImmediateScrollThreshold) {
            // Once scrolling, the pending long press must not fire.
            v.removeCallbacks(m_longPressRunnable);
            m_touchState = TOUCH_STATE_IMMEDIATE_SCROLL;
            m_scrollState = SCROLL_STATE_TOUCH_IMMEDIATE_SCROLL;
            return true;
        }
        return false;
    }

    // If we are still at the immediate scroll state, then detect if we should
    // continue
    // returning the touch movement results immediately.
    private boolean startLateScrollIfNeeded(View v, int x, int y) {
        long timeDiff = SystemClock.uptimeMillis() - m_touchStartTime;
        if (x < m_touchStartX - m_touchLateScrollThreshold
                || x > m_touchStartX + m_touchLateScrollThreshold
                || y < m_touchStartY - m_touchLateScrollThreshold
                || y > m_touchStartY + m_touchLateScrollThreshold) {
            // Late scroll needs both: movement beyond the late threshold and more than
            // m_touchLateScrollTime ms since touch down.
            if (timeDiff > m_touchLateScrollTime) {
                m_touchState = TOUCH_STATE_LATE_SCROLL;
                m_scrollState = SCROLL_STATE_TOUCH_LATE_SCROLL;
                return true;
            }
        }
        return false;
    }

    public void scrollInsideLimitsIfNeeded() {
        if (m_dynamics != null && m_targetView != null) {
            // A distance to the limit is passed on as the start velocity; zero means the position
            // is inside the limits and no animation starts.
            float velocity = m_dynamics.getDistanceToLimit();
            if (velocity != 0) {
                endTouch(m_targetView, velocity);
            }
        }
    }

    @Override
    public boolean scrollInsideMinLimitIfNeeded(int minPosition) {
        if (m_dynamics != null && m_targetView != null) {
            float velocity = m_dynamics.getDistanceToMinPosition(minPosition);
            if (velocity != 0) {
                endTouch(m_targetView, velocity);
                // True means a settle animation toward the limit was started.
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean scrollInsideMaxLimitIfNeeded(int maxPosition) {
        if (m_dynamics != null && m_targetView != null) {
            float velocity = m_dynamics.getDistanceToMaxPosition(maxPosition);
            if (velocity != 0) {
                endTouch(m_targetView, velocity);
                return true;
            }
        }
        return false;
    }
}
