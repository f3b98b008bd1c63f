package de.brilaro.android.core.ui.animation;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * An animation that controls the scale and the translation of an object.
 * This version of the animation change scale variables independent from translation variables
 *
 */
public class AnimationScaleTrans extends Animation {


    /** m_fromXDelta represents reference position of view for animation X **/
    /** m_toXDelta represents reference position of view for animation X **/
    /** m_fromYDelta represents reference position of view for animation Y **/
    /** m_toYDelta represents reference position of view for animation Y **/
    private float m_fromXDelta, m_toXDelta, m_fromYDelta, m_toYDelta;

    /** 1.0 means no scaling, 0.5 means half the width/height**/
    /** m_fromXScale is X scale at animation start**/
    /** m_toXScale is X scale at animation end**/
    /** m_fromYScale is Y scale at animation start**/
    /** m_toYScale is Y scale at animation end**/
    private float m_fromXScale, m_toXScale, m_fromYScale, m_toYScale;


    /**
     * Constructor to use when building an AnimationScaleTrans from code
     */
    public AnimationScaleTrans(float fromXDelta, float toXDelta
                           , float fromYDelta, float toYDelta
                           , float fromXScale, float toXScale
                           , float fromYScale, float toYScale) {

        // Deltas are in pixels. Scales are factors where 1.0 means unchanged.
        m_fromXDelta = fromXDelta;
        m_toXDelta = toXDelta;
        m_fromYDelta = fromYDelta;
        m_toYDelta = toYDelta;

        m_fromXScale = fromXScale;
        m_toXScale = toXScale;
        m_fromYScale = fromYScale;
        m_toYScale = toYScale;
    }

    /**
     * Changes the translation and scale values of the animation
     *
     */
    public void set(float fromXDelta, float toXDelta
                  , float fromYDelta, float toYDelta
                  , float fromXScale, float toXScale
                  , float fromYScale, float toYScale) {

        // Does not restart a running animation. The next frame uses the new values.
        m_fromXDelta = fromXDelta;
        m_toXDelta = toXDelta;
        m_fromYDelta = fromYDelta;
        m_toYDelta = toYDelta;

        m_fromXScale = fromXScale;
        m_toXScale = toXScale;
        m_fromYScale = fromYScale;
        m_toYScale = toYScale;

    }


    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Each value is interpolated independently. For example, X scale from 1.0 to 0.5 at
        // interpolatedTime 0.5 gives 0.75.
        float dx = m_fromXDelta;
        float dy = m_fromYDelta;
        float sx = m_fromXScale;
        float sy = m_fromYScale;

        // When both ends are equal, the from value is used as is.
        if (m_fromXDelta != m_toXDelta) {
            dx = m_fromXDelta + ((m_toXDelta - m_fromXDelta) * interpolatedTime);
        }
        if (m_fromYDelta != m_toYDelta) {
            dy = m_fromYDelta + ((m_toYDelta - m_fromYDelta) * interpolatedTime);
        }
        if (m_fromXScale != m_toXScale) {
            sx = m_fromXScale + ((m_toXScale - m_fromXScale) * interpolatedTime);
        }
        if (m_fromYScale != m_toYScale) {
            sy = m_fromYScale + ((m_toYScale - m_fromYScale) * interpolatedTime);
        }
        // Scaling is about the top-left origin and comes before the translation, so deltas are not
        // scaled. With scale 0.5 and dx 100, the view still moves 100 px.
        Matrix m = t.getMatrix();
        m.setScale(sx, sy);
        m.postTranslate(dx, dy);
    }

}
