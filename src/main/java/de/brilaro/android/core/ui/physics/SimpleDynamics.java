/*
 * Moves a position with constant deceleration derived from screen density and the platform scroll
 * friction, stopping when velocity would reach zero. Past a current limit it switches to a
 * spring-like pull toward that limit. GRAVITY is static, so each constructor call recomputes it
 * for all instances.
 */
package de.brilaro.android.core.ui.physics;

import android.content.Context;
import android.view.ViewConfiguration;

public class SimpleDynamics extends Dynamics {
    static float GRAVITY;

    static float MINIMUM_VELOCITY_FOR_SNAPPING = 0.5f;

    static void initializeFromContext(Context context) {
        final float ppi = context.getResources().getDisplayMetrics().density * 160.0f;
        // Gravity in inches per second squared times pixels per inch times scroll friction yields
        // a deceleration in pixels per second squared.
        GRAVITY = 386.0878f * ppi * ViewConfiguration.getScrollFriction();
    }

    /**
     * The sign opposes velocity; zero velocity gets positive GRAVITY.
     */
    static float getDeceleration(int velocity) {
        return velocity > 0 ? -GRAVITY : GRAVITY;
    }

    float m_deceleration;

    int m_duration;

    float m_currVelocity;

    private float m_frictionFactorWhileSnapping;

    private float m_snapToFactor;

    public SimpleDynamics(Context context, float frictionFactorWhileSnapping, float snapToFactor) {
        initializeFromContext(context);
        m_frictionFactorWhileSnapping = frictionFactorWhileSnapping;
        m_snapToFactor = snapToFactor;
    }

    @Override
    protected void onStart() {
        super.onStart();

        m_currVelocity = mVelocity;
        m_deceleration = getDeceleration((int) mVelocity);
        // Time in ms until velocity reaches zero: velocity 1000 with deceleration -2000 gives 500.
        m_duration = (int) (-1000 * mVelocity / m_deceleration);
    }

    @Override
    protected boolean onUpdate(long now, long dt) {
        final float distToLimit = getDistanceToLimit();
        boolean still_moving = true;

        // Velocity grows by snapToFactor times the distance, then is damped. With factor 5,
        // distance 20 and dt 16, velocity gains 100 and the position moves 1.6. The stop test
        // compares the signed velocity.
        if (mState == STATE_SNAPPING) {
            m_currVelocity += m_snapToFactor * distToLimit;
            mPosition += m_currVelocity * dt / 1000.0f;
            m_currVelocity *= m_frictionFactorWhileSnapping;

            still_moving = m_currVelocity > MINIMUM_VELOCITY_FOR_SNAPPING;
            if (!still_moving && isWithinLimits()) {
                mState = STATE_NORMAL;
                still_moving = false;
            } else {
                still_moving = true;
            }
        } else {
            // Closed-form kinematics from the start time; the travelled distance is truncated to
            // whole pixels.
            final long duration = now - mStartTime;
            if (duration > m_duration) {
                still_moving = false;
            } else {
                float t = duration / 1000.0f;
                double distance = mVelocity * t + m_deceleration * t * t / 2.0f;
                m_currVelocity = mVelocity + m_deceleration * t;
                mPosition = mStartPosition + (int) distance;
                still_moving = true;
            }
        }
        return still_moving;
    }
}
