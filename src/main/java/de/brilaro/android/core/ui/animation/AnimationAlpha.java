package de.brilaro.android.core.ui.animation;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animation class that interpolates the alpha value of the transformation
 *
 */
public class AnimationAlpha extends Animation {

    //  start value for animation
    private float mFromAlpha;

    // end value for animation
    private float mToAlpha;

    // default is false
    private boolean mInverted = false;


    /**
     * Constructor
     *
     * @param fromAlpha start value
     * @param toAlpha end value
     */
    public AnimationAlpha(float fromAlpha, float toAlpha) {
        mFromAlpha = fromAlpha;
        mToAlpha = toAlpha;
        // Marks the animation as initialized with zero sizes. No value here is size-relative.
        initialize(0, 0, 0, 0);
    }

    /**
     * Change start and end value of the animation
     *
     * @param fromAlpha start value
     * @param toAlpha end value
     */
    public void set(float fromAlpha, float toAlpha) {
        // Does not restart a running animation. The next frame uses the new range.
        mFromAlpha = fromAlpha;
        mToAlpha = toAlpha;
    }

    public float getFromAlpha() { return mFromAlpha; }

    public float getToAlpha() { return mToAlpha; }
    /**
     * Inverts animation
     */
    public void invert() {
        // swap
        float tmp = mToAlpha;
        // Calling invert twice restores both values and the flag.
        mToAlpha = mFromAlpha;
        mFromAlpha = tmp;
        // invert
        mInverted = !mInverted;
    }

    /**
     *
     * @return
     * - if true animation inverted else false
     */
    public boolean isInverted() {
        return mInverted;
    }

    /**
     * Interpolates the alpha value
     *
     * {@inheritDoc}
     */
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float alpha = mFromAlpha;
        // Linear and unclamped. From 0 to 300 at interpolatedTime 0.5 gives 150, so the values
        // need not lie in 0..1.
        alpha += (mToAlpha - mFromAlpha) * interpolatedTime;
        t.setAlpha(alpha);
    }

    @Override
    public boolean willChangeTransformationMatrix() {
        return false;
    }

    @Override
    public boolean willChangeBounds() {
        return false;
    }

}
