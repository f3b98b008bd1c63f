/*
 * Tracks a one-dimensional position and velocity over time for scrolling, where setState starts a
 * motion, invokes the onStart hook, and each update call advances it through the subclass's
 * onUpdate and reports whether it is still moving. Two pairs of limits exist: the configured
 * min/max and the current min/max that the motion actually respects. When the current pair
 * collapses to a single value the state becomes snapping, which subclasses use to pull the
 * position toward that point.
 */
package de.brilaro.android.core.ui.physics;

/**
 * Wrapper for simple dynamics + position/velocity data + time-management
 * 
 */
public abstract class Dynamics {
    protected static final int STATE_NORMAL = 1;
    protected static final int STATE_SNAPPING = 2;

    protected float mPosition;

    protected float mVelocity;

    protected float mMaxPosition = Float.MAX_VALUE, mMinPosition = -Float.MAX_VALUE;

    protected long mLastTime = 0, mStartTime = 0;

    protected float mStartPosition;
    
    private static final int MAX_TIMESTEP = 50;

    private static final float POSITION_TOLERANCE = 0.4f;

    
    


    /**
     * The current limits copy the configured ones only at construction; setMaxPosition and
     * setMinPosition leave them alone until resetMaxMinPosition is called.
     */
    private float mCurrentMaxPosition = mMaxPosition;
    private float mCurrentMinPosition = mMinPosition;
    
    protected int mState = STATE_NORMAL;
    
    /**
     * Both time stamps are set to now, so elapsed time and start position are measured from this
     * call; onStart then lets the subclass derive its own motion values.
     */
    public void setState(float position, float velocity, long now)
    {
        mVelocity = velocity;
        mPosition = position;
        mLastTime = now;
        mStartTime = now;
        mStartPosition = position;

        onStart();
    }
    /**
     * Position, start position and current limits move by the same offset, so distances to the
     * limits stay unchanged; the configured limits are not shifted.
     */
    public void offsetPosition(int offset)
    {
        mPosition += offset;
        mStartPosition += offset;
        mCurrentMaxPosition += offset;
        mCurrentMinPosition += offset;
    }

    protected void onStart()
    { 
        
    }
    
    public float getPosition()
    {
        return mPosition;
    }
    public float getVelocity()
    {
        return mVelocity;
    }
    
    /**
     * The tolerance widens the limits slightly: with current max 100, a position of 100.3 is still
     * within, 100.5 is not.
     */
    protected final boolean isWithinLimits()
    {
        return mPosition - POSITION_TOLERANCE < mCurrentMaxPosition &&
               mPosition + POSITION_TOLERANCE > mCurrentMinPosition;
    }
    
    public float getMaxPosition()
    {
        return mMaxPosition;
    }
    public float getMinPosition()
    {
        return mMinPosition;
    }
    
    public float getCurrentMinPosition()
    {
        return mCurrentMinPosition;
    }

    public float getCurrentMaxPosition()
    {
        return mCurrentMaxPosition;
    }

    public void setMaxPosition(float maxPosition)
    {
        mMaxPosition = maxPosition;
    }

    public void setMinPosition(float minPosition)
    {
        mMinPosition = minPosition;
    }

    public final boolean isSnapping()
    {
        return mState == STATE_SNAPPING;
    }
    
    /**
     * Snapping holds exactly when the current max and min are equal floats.
     */
    private final void checkSnapping()
    {
        final boolean isSnapping = mCurrentMaxPosition == mCurrentMinPosition;
        if (isSnapping) {
            mState = STATE_SNAPPING;
        } else {
            mState = STATE_NORMAL;
        }
    }

    public boolean areCurrentMinMaxDifferent() {
        return mCurrentMaxPosition != mMaxPosition || mCurrentMinPosition != mMinPosition;
    }
    
    public void resetMaxMinPosition() {
        mCurrentMaxPosition = mMaxPosition;
        mCurrentMinPosition = mMinPosition;
        checkSnapping();
    }

    public void setCurrentMaxPosition(float currentMax) {
        mCurrentMaxPosition = currentMax;
        checkSnapping();
    }

    public void setCurrentMinPosition(float currentMin) {
        mCurrentMinPosition = currentMin;
        checkSnapping();
    }
    
    /**
     * Elapsed time is capped: after a 200 ms gap dt is 50, so one step never simulates more than
     * 50 ms. mLastTime is updated only after onUpdate runs.
     */
    public boolean update(long now)
    {
        int dt = (int) (now - mLastTime);
        if (dt > MAX_TIMESTEP)
            dt = MAX_TIMESTEP;

        final boolean still_moving = onUpdate( now, dt);
        
        mLastTime = now;
        
        return still_moving;
    }
    
    protected abstract boolean onUpdate( long now, long dt);
    
    
    /**
     * Returns the signed distance back to a crossed current limit and, as a side effect, collapses
     * both current limits onto it and switches to snapping. Example: max 100, position 120 gives
     * -20 and min becomes 100. Inside the limits it returns 0 and changes nothing.
     */
    protected float getDistanceToLimit() {
        float distanceToLimit = 0f;
        if (mPosition > mCurrentMaxPosition) {
            distanceToLimit = mCurrentMaxPosition - mPosition;
            mCurrentMinPosition = mCurrentMaxPosition;
            mState = STATE_SNAPPING;
            
        } else if (mPosition < mCurrentMinPosition) {
            distanceToLimit = mCurrentMinPosition - mPosition;
            mCurrentMaxPosition = mCurrentMinPosition;
            mState = STATE_SNAPPING;
        }
        return distanceToLimit;
    };
    
    /**
     * Pure check with no state change: min 10, position 4 gives 6; at or above the bound it gives
     * 0.
     */
    protected float getDistanceToMinPosition(int minPosition)
    {
        float distanceToLimit = 0f;

        float MIN_DISTANCE = minPosition;
        if (mPosition < MIN_DISTANCE)
        {
            distanceToLimit = MIN_DISTANCE - mPosition;
        }        
        
        return distanceToLimit;
    }
    
    /**
     * Mirror of the min check: max 10, position 14 gives -4.
     */
    protected float getDistanceToMaxPosition(int maxPosition)
    {
        float distanceToLimit = 0f;

        float MAX_DISTANCE = maxPosition;
        if (mPosition > MAX_DISTANCE)
        {
            distanceToLimit = MAX_DISTANCE - mPosition;
        }        
        
        return distanceToLimit;
    }

}
