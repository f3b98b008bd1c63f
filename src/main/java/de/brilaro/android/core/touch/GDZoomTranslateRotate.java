/*
 * Turns raw touch events into one Android Matrix for pan, pinch zoom and two-finger rotation, and
 * also offers programmatic and animated scale and translate changes. Every move rebuilds
 * mMatrixCurrent from the baseline mMatrixTouchDown captured at the last down, pointer down or
 * pointer up, so gesture deltas stay relative to that baseline and do not add up. Per-gesture
 * flags hold back pan, scale and rotate until each passes its slop, then re-anchor the baseline so
 * the change starts from zero with no jump. Animations do not drive themselves: the host must keep
 * calling hasAnimationEnded each frame, which writes the interpolated matrix. A GDListener hears
 * start, change and end, with fromTouch telling gestures apart from programmatic calls.
 */
package de.brilaro.android.core.touch;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import de.brilaro.android.core.ui.animation.AnimationAlpha;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.UtilMath;

// TODO review interaction start and end
public class GDZoomTranslateRotate {
    /**
     * While false, none of the guarded log calls run.
     */
    private final static boolean DEBUG = false;
    /**
     * Values for mCurrentTouchMode; ACTION_MOVE acts only in the one- and two-finger modes, so
     * after ACTION_UP moves change nothing.
     */
    public final static int TOCUH_MODE_FINGERS_NONE = 0;
    public final static int TOUCH_MODE_FINGERS_ONE = 1;
    public final static int TOUCH_MODE_FINGERS_TWO = 2;
    protected int mCurrentTouchMode;
    /**
     * The matrix reported to the listener; during a gesture it is rebuilt from mMatrixTouchDown on
     * each move.
     */
    protected Matrix mMatrixCurrent = new Matrix();
    /**
     * Baseline the current gesture is measured against; re-captured on each down, pointer down and
     * pointer up and before an animated zoom, so a new phase continues from what is on screen.
     */
    protected Matrix mMatrixTouchDown = new Matrix();
    /**
     * mTouchDownX, the touch down position in screen coordinates
     */
    protected float mTouchDownX = 0;
    /**
     * Also reused by setScaleTranslate as the starting translation of its animation.
     */
    protected float mTouchDownY = 0;

    /**
     * Set once a touch move has reported a change; it limits onInteractionStart to the first such
     * move and gates onInteractionEnd on up and cancel.
     */
    private boolean mChangedMatrix = false;
    /**
     * Cleared on ACTION_DOWN and set on ACTION_POINTER_DOWN, so it tells whether the current
     * gesture ever used a second finger.
     */
    private boolean mMultiTouchSinceTouchDown;
    /**
     * This means, that the mouch down values must be reset since
     * matrix was reset due a center lift. In this case, we have only one pointer
     * left, so we take its values as the mofified touch down. That prevents
     * clipped movements
     */
    private boolean mResetTouchDown = false;

    /**
     * The current scale state memory
     */
    protected float mScaleFactorCurrent = 1;
    /**
     * The scale value, when the touch down event occurred
     */
    protected float mScaleFactorTouchDown;
    /**
     * the point between two pointers, at touch down in screen coordinates
     */
    protected PointF mTmpPF = new PointF();
    protected GDListener mGestureListener;
    protected GDOptions mOptions;
    /**
     * Midpoint of the two pointers at pointer down; also the pivot for zoomBy and zoomByAnimated,
     * which overwrite it with their focus.
     */
    private float mPointCenterTouchDownX;
    private float mPointCenterTouchDownY;
    /**
     * Pointer distance at pointer down, or when scaling first engaged; the divisor for the pinch
     * scale ratio.
     */
    private float mScaleDistanceTouchDown;
    /**
     * Two-finger translation already covered when panning engaged; subtracting it makes the pan
     * start from zero instead of jumping by the slop distance.
     */
    private float mTranslateOffsetX;
    private float mTranslateOffsetY;
    /**
     * Rotation total at pointer down; mRotationCurrent is this plus the delta of the ongoing
     * gesture.
     */
    private float mRotationTouchDown;
    private float mRotationCurrent;
    /**
     * True when the pointer-0-minus-pointer-1 vector has x and y of opposite sign; it flips the
     * sign of the rotation delta.
     */
    private boolean mInvertRotation;
    /**
     * Pointer-0-minus-pointer-1 vector at pointer down or when rotation engaged, the reference for
     * the rotation angle.
     */
    private float mRotVecTouchDownX;
    private float mRotVecTouchDownY;

    /**
     * Pan slop in pixels, multiplied by mSlopFactor at use and tripled for two pointers.
     */
    private int mTouchSlopScaled;

    /**
     * That slop only effects a rotation start via onTouchEvent
     */
    private final int mTouchSlopRotate;
    /**
     * a gesture have to be changed more than this to be recognized as a true
     * scaling event
     */
    private final float mTouchSlopScaleLower;
    /**
     * a gesture have to be changed more than this to be recognized as a true
     * scaling event
     */
    private final float mTouchSlopScaleUpper;
    /**
     * Latched per gesture once each action passes its slop; all three are cleared on ACTION_DOWN.
     */
    private boolean mEnabledPan;
    private boolean mEnabledScale;
    private boolean mEnabledRotate;

    public GDZoomTranslateRotate(Context ctx) {
        ViewConfiguration vc = ViewConfiguration.get(ctx);
        // The platform touch slop, already scaled to screen density.
        mTouchSlopScaled = vc.getScaledTouchSlop();
        mTouchSlopRotate = 10;
        mTouchSlopScaleLower = 0.85f;
        mTouchSlopScaleUpper = 1.15f;
        // Default options also set the zoom limits to 0.1 and 10, replacing the field defaults.
        GDOptions opt = new GDOptions();
        setGestureOptions(opt);
    }

    /**
     * Replaces the options and resets the scale memory to 1; any limits set earlier with
     * setMinScale or setMaxScale are overwritten.
     */
    public void setGestureOptions(GDOptions options) {
        mOptions = options;
        // New options reset the scale memory to 1 and the zoom limits to theirs.
        mScaleFactorCurrent = 1;
        mScaleFactorTouchDown = 1;
        mMinScale = options.minimumZoom;
        mMaxScale = options.maximumZoom;
    }

    /**
     * Callbacks for the host view; gestures report with fromTouch true, the programmatic and
     * animated methods with false.
     */
    public static interface GDListener {
        /**
         * @param fromTouch
         *            if the interaction started due onTouchEvents()
         */
        void onInteractionStart(boolean fromTouch);

        /**
         * What has changed, anything should be corresponding to onInteractionStart()
         *
         * @param fromTouch
         *            if changes happened due onTouchEvents(), if not then an postXYZ
         *            or set* method been called
         */
        void onMatrixChanged(Matrix matrix, boolean fromTouch);

        /**
         * @param fromTouch
         *            if the interaction ended due onTouchEvents()
         */
        void onInteractionEnd(boolean fromTouch);
    }

    /**
     * A null listener is allowed; every callback site checks for it.
     */
    public void setOnGestureListener(GDListener gesture) {
        mGestureListener = gesture;
    }

    /**
     * With one pointer the point is that pointer; otherwise the mean of pointers 0 and 1, e.g.
     * (100,200) and (300,400) give (200,300). Further pointers are ignored.
     */
    public static final void calcCenterPoint(PointF point, MotionEvent event) {
        if (event.getPointerCount() == 1) {
            point.set(event.getX(0), event.getY(0));
        } else {
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            point.set(x / 2, y / 2);
        }
    }

    private void debugTrackFinger(MotionEvent event) {
        Log.d(getClass(), event.toString());
    }

    /**
     * Returns the live instance, so callers see later changes and can alter it directly.
     */
    public Matrix getCurrentMatrix() {
        return mMatrixCurrent;
    }

    /**
     * Copies m's values in; mMatrixTouchDown is left as is, so a later move rebuilt from the
     * baseline can overwrite this.
     */
    public void setCurrentMatrix(Matrix m) {
        mMatrixCurrent.set(m);
    }

    /**
     * ScaleAndTranslate the pre-Translated zoom entries, pre scaled by one
     *
     * @param zoomByX
     *            the absolute value
     * @param zoomByY
     *            the absolute value
     */
    public void zoomBy(final float zoomByX, float zoomByY) {
        // Start, change and end fire back to back in one call, since the scale is applied at once.
        if (mGestureListener != null) {
            mGestureListener.onInteractionStart(false);
        }
        mMatrixCurrent.getValues(mMatrixValues);
        // The pivot is the last stored center, from the latest pointer down or zoomByAnimated;
        // e.g. zoomBy(2,2) about (100,100) maps (150,100) to (200,100).
        mMatrixCurrent.postScale(zoomByX, zoomByY, mPointCenterTouchDownX, mPointCenterTouchDownY);
        if (mGestureListener != null) {
            mGestureListener.onMatrixChanged(mMatrixCurrent, false);
            mGestureListener.onInteractionEnd(false);
        }
    }

    /**
     * Static scratch buffers are shared by every instance of the class.
     */
    private static final float[] mMatrixValues = new float[9];
    private static final Transformation mTrans = new Transformation();
    /**
     * Created lazily; their alpha value is used only as an interpolation factor, never as opacity.
     */
    private AnimationAlpha mAnimZoom;
    private AnimationAlpha mAnimScaleTranslate;
    /**
     * Clamp bounds for pinch zoom, compared with the whole matrix scale and not the gesture ratio.
     */
    private float mMinScale = 0;
    private float mMaxScale = Float.MAX_VALUE;
    private final static int DURATION_ZOOM = 350;
    /**
     * Start values and target-minus-start deltas that hasAnimationEnded interpolates for
     * setScaleTranslate.
     */
    private float mStartScaleX, mStartScaleY, mDeltaY, mDeltaX, mDeltaScaleY,
            mDeltaScaleX;
    /**
     * End callbacks are posted to the main looper, so listeners run on the UI thread whatever
     * thread ends the animation.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Multiplies the pan slop; 1 keeps the platform value.
     */
    private float mSlopFactor = 1;

    /**
     * Only schedules the zoom; the matrix moves only while the host polls hasAnimationEnded, and
     * touch input is ignored until it ends.
     */
    public void zoomByAnimated(float zoomBy, float focusX, float focusY) {
        if (mGestureListener != null) {
            mGestureListener.onInteractionStart(false);
        }
        // The animation and its end listener are built once and reused by later calls.
        if (mAnimZoom == null) {
            mAnimZoom = new AnimationAlpha(0, 0);
            mAnimZoom.setDuration(DURATION_ZOOM);
            mAnimZoom.setInterpolator(new AccelerateDecelerateInterpolator());
            mAnimZoom.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (mGestureListener != null) {
                                mGestureListener.onInteractionEnd(false);
                            }
                        }
                    });

                }
            });
        }
        // The focus becomes the pivot and the current matrix the base, so each frame is base
        // scaled by the factor around the focus.
        mPointCenterTouchDownX = focusX;
        mPointCenterTouchDownY = focusY;
        mMatrixTouchDown.set(mMatrixCurrent);
        // The factor runs from 1 to zoomBy; at the end zoomBy(2,…) leaves the base scaled twice
        // around the focus.
        mAnimZoom.set(1, zoomBy);
        mAnimZoom.startNow();
    }

    /**
     * @param scaleX
     * @param scaleY
     * @param transX
     * @param transY
     * @return <code>true</code> indicates an animation was started
     */
    public boolean setScaleTranslate(final float scaleX, final float scaleY, final float transX,
            float transY, boolean animated) {
        // Same as the full overload with no completion callback.
        return setScaleTranslate(scaleX, scaleY, transX, transY, animated, null);
    }

    /**
     * Animated, it interpolates scale and translation from the current matrix to the targets;
     * otherwise it sets them at once. It returns false only when animated and nothing differs.
     */
    public boolean setScaleTranslate(final float scaleX, final float scaleY, final float transX,
            float transY, boolean animated, final Runnable finished) {
        if (animated) {
            // Start values come from the matrix scale and translate entries; any rotation or skew
            // in it is not read.
            mMatrixCurrent.getValues(mMatrixValues);
            mTouchDownX = mMatrixValues[Matrix.MTRANS_X];
            mTouchDownY = mMatrixValues[Matrix.MTRANS_Y];
            mStartScaleX = mMatrixValues[Matrix.MSCALE_X];
            mStartScaleY = mMatrixValues[Matrix.MSCALE_Y];
            mDeltaX = transX - mTouchDownX;
            mDeltaY = transY - mTouchDownY;
            mDeltaScaleX = scaleX - mStartScaleX;
            mDeltaScaleY = scaleY - mStartScaleY;
            if (DEBUG) {
                Log.d(getClass(), "mDeltaX:" + mDeltaX + " mDeltaY:" + mDeltaY + " mDeltaScaleX:"
                        + mDeltaScaleX + " mDeltaScaleY:" + mDeltaScaleY + " mTouchDownX:"
                        + mTouchDownX + " mTouchDownY:" + mTouchDownY + " mStartScaleX:"
                        + mStartScaleX + " mStartScaleY:" + mStartScaleY);
            }
            // With no difference no animation starts and no callbacks fire.
            if (mDeltaX != 0 || mDeltaY != 0 || mDeltaScaleX != 0 || mDeltaScaleY != 0) {
                if (mGestureListener != null) {
                    mGestureListener.onInteractionStart(false);
                }
                if (mAnimScaleTranslate == null) {
                    mAnimScaleTranslate = new AnimationAlpha(0, 0);
                    mAnimScaleTranslate.setDuration(DURATION_ZOOM);
                    mAnimScaleTranslate
                            .setInterpolator(new AccelerateDecelerateInterpolator());
                    mAnimScaleTranslate.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Ends the interaction before running the completion callback.
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (mGestureListener != null) {
                                        mGestureListener.onInteractionEnd(false);
                                    }
                                    if (finished != null) {
                                        finished.run();
                                    }
                                }
                            });

                        }
                    });
                }
                // Runs 0 to 1; hasAnimationEnded turns each value into start plus delta times
                // factor.
                mAnimScaleTranslate.set(0, 1);
                mAnimScaleTranslate.startNow();
                return true;
            }
        } else {
            // setScale replaces the whole matrix, so any rotation or skew is dropped; the baseline
            // gets the same value so the next gesture starts here.
            mMatrixCurrent.setScale(scaleX, scaleY);
            mMatrixCurrent.postTranslate(transX, transY);
            mMatrixTouchDown.setScale(scaleX, scaleY);
            mMatrixTouchDown.postTranslate(transX, transY);
            if (mGestureListener != null) {
                mGestureListener.onMatrixChanged(mMatrixCurrent, false);
            }
            // Runs synchronously, after the listener has seen the change.
            if (finished != null) {
                finished.run();
            }
            return true;
        }
        // Reached only when animated and the targets equal the current values.
        return false;
    }

    /**
     * After this method call, the current matrix will be considered as matrix touch down
     *
     * @param dx
     * @param dy
     */
    public void postTranslate(float dx, float dy) {
        // Zero shifts are skipped and fire no callback.
        if (dx != 0 || dy != 0) {
            mMatrixCurrent.postTranslate(dx, dy);
            // Shifting the baseline as well keeps a running gesture, which rebuilds from it, from
            // undoing the shift.
            mMatrixTouchDown.postTranslate(dx, dy);
            if (mGestureListener != null) {
                mGestureListener.onMatrixChanged(mMatrixCurrent, false);
            }
        }
    }

    /**
     * After this method call, the current matrix will be considered as matrix touch down
     *
     * @param sx
     * @param sy
     * @param px
     * @param py
     */
    public void postScale(float sx, float sy, float px, float py) {
        // A factor of 1 on both axes is a no-op and is skipped.
        if (sx != 1 || sy != 1) {
            mMatrixCurrent.postScale(sx, sy, px, py);
            mMatrixTouchDown.postScale(sx, sy, px, py);
            if (mGestureListener != null) {
                mGestureListener.onMatrixChanged(mMatrixCurrent, false);
            }
        }
    }

    /**
     * Processes the animation scheduled before i. e. translate & zoom
     *
     * @return <code>true</code> when animation is finished.
     *         <code>false</code> otherwise
     */
    public boolean hasAnimationEnded() {
        // prevent updates on prescheduled animations
        if (mAnimZoom != null && !mAnimZoom.hasEnded()) {
            // Zoom is driven first; the scale-translate animation is only advanced when no zoom is
            // running.
            mAnimZoom.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTrans);
            // Each frame restarts from the base, so the factor is absolute, not a step added to
            // the last frame.
            mMatrixCurrent.set(mMatrixTouchDown);
            mMatrixCurrent.postScale(mTrans.getAlpha(), mTrans.getAlpha(), mPointCenterTouchDownX,
                    mPointCenterTouchDownY);
            if (mGestureListener != null) {
                mGestureListener.onMatrixChanged(mMatrixCurrent, false);
            }
        } else if (mAnimScaleTranslate != null && !mAnimScaleTranslate.hasEnded()) {
            mAnimScaleTranslate
                    .getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTrans);
            // E.g. start scale 1 at translation 0, target scale 2 at translation 100: factor 0.5
            // gives scale 1.5 at translation 50.
            float a = mTrans.getAlpha();
            mMatrixCurrent.setScale(mStartScaleX + mDeltaScaleX * a, mStartScaleY + mDeltaScaleY
                    * a);
            mMatrixCurrent.postTranslate(mTouchDownX + mDeltaX * a, mTouchDownY + mDeltaY * a);
            if (mGestureListener != null) {
                mGestureListener.onMatrixChanged(mMatrixCurrent, false);
            }
        } else {
            // true only when neither animation is running; each running frame returns false.
            return true;
        }
        return false;
    }

    /**
     * Here, we provide equal movments for X and Y directions, means, the Matrix can't get distorced
     *
     * @param event
     * @return
     */
    public boolean onTouchEvent(MotionEvent event) {
        // prevent updates on prescheduled animations
        if (mAnimZoom != null && !mAnimZoom.hasEnded()) {
            // Touch is ignored while the zoom animation runs and false tells the caller the event
            // was not consumed.
            return false;
        }
        boolean changed = false;
        if (mAnimScaleTranslate != null && !mAnimScaleTranslate.hasEnded()) {
            // A new touch stops a running scale-translate animation and takes over from the matrix
            // it reached.
            mAnimScaleTranslate.cancel();
        }
        // Masking drops the pointer index from the action so pointer down and up of any finger
        // match.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (DEBUG) {
                    Log.d(getClass(), "" + event);
                }
                mCurrentTouchMode = TOUCH_MODE_FINGERS_ONE;
                // Starts a fresh gesture: new baseline, anchor and cleared slop latches and
                // offsets.
                mMatrixTouchDown.set(mMatrixCurrent);
                mTouchDownX = event.getX();
                mTouchDownY = event.getY();
                mResetTouchDown = false;
                mChangedMatrix = false;
                mEnabledPan = false;
                mEnabledScale = false;
                mEnabledRotate = false;
                mTranslateOffsetX = 0;
                mTranslateOffsetY = 0;
                mMultiTouchSinceTouchDown = false;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (DEBUG) {
                    Log.d(getClass(), "" + event);
                }
                // On pointer up the lifting pointer still counts, so with two pointers the other
                // index is the one that stays.
                if (event.getPointerCount() > 1) {
                    int idxOfUp = event.getActionIndex();
                    // Picks the remaining index, e.g. if index 0 lifts, index 1 stays. Only
                    // indices 0 and 1 are considered.
                    if (idxOfUp == 0) {
                        idxOfUp = 1;
                    } else {
                        idxOfUp = 0;
                    }
                    event.getPointerCount();
                    float x = event.getX(idxOfUp);
                    float y = event.getY(idxOfUp);
                    if (DEBUG) {
                        Log.d(getClass(), "x=" + x + " y=" + y + " touchDown x=" + mTouchDownX
                                + " touchDown y=" + mTouchDownY);
                    }
                    mTouchDownX = x;
                    mTouchDownY = y;
                    // The next one-finger move re-reads its anchor, since the index of the
                    // remaining pointer may have changed.
                    mResetTouchDown = true;
                }

                mCurrentTouchMode = TOUCH_MODE_FINGERS_ONE;
                // What was reached with two fingers becomes the base for one-finger panning.
                mMatrixTouchDown.set(mMatrixCurrent);
                break;
            case MotionEvent.ACTION_UP:
                if (DEBUG) {
                    Log.d(getClass(), "" + event);
                }
                // Leaving one- and two-finger mode stops further moves from changing the matrix.
                mCurrentTouchMode = TOCUH_MODE_FINGERS_NONE;
                if (mChangedMatrix) {
                    if (mGestureListener != null) {
                        mGestureListener.onInteractionEnd(true);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (DEBUG) {
                    Log.d(getClass(), "" + event);
                }
                // Cancel ends the interaction but leaves the touch mode as it was.
                if (mChangedMatrix) {
                    if (mGestureListener != null) {
                        mGestureListener.onInteractionEnd(true);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (DEBUG) {
                    Log.d(getClass(), "" + event);
                }
                mCurrentTouchMode = TOUCH_MODE_FINGERS_TWO;
                // The midpoint anchors two-finger panning.
                calcCenterPoint(mTmpPF, event);
                mPointCenterTouchDownX = mTmpPF.x;
                mPointCenterTouchDownY = mTmpPF.y;
                mMatrixTouchDown.set(mMatrixCurrent);
                mScaleFactorTouchDown = mScaleFactorCurrent;
                if (event.getPointerCount() > 1) {
                    // With one pointer the previous flag value stays.
                    mInvertRotation = event.getX(0) > event.getX(1)
                            && event.getY(0) < event.getY(1)
                            || event.getX(0) < event.getX(1)
                            && event.getY(0) > event.getY(1);
                    mRotVecTouchDownX = event.getX(0) - event.getX(1);
                    mRotVecTouchDownY = event.getY(0) - event.getY(1);
                } else {
                    mRotVecTouchDownX = event.getX();
                    mRotVecTouchDownY = event.getY();
                }
                mRotationTouchDown = mRotationCurrent;
                // E.g. pointers 30 px apart in x and 40 in y give 50; a later distance of 75
                // yields scale 1.5.
                mScaleDistanceTouchDown = FloatMath.sqrt(mRotVecTouchDownX * mRotVecTouchDownX
                        + mRotVecTouchDownY * mRotVecTouchDownY);
                mMultiTouchSinceTouchDown = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (DEBUG) {
                    debugTrackFinger(event);
                }
                boolean doTranslate = true;
                // Pan works only in one-finger mode; zoom and rotation need two-finger mode.
                if (mCurrentTouchMode == TOUCH_MODE_FINGERS_ONE) {
                    // FIXME
                    // endlichen befehl mit slop checks in mehrere unterteilen
                    if (mOptions.panMatrixWith1Pointer) {
                        // Re-anchors at the remaining finger after a pointer up, so panning goes
                        // on without a jump.
                        if (mResetTouchDown) {
                            mResetTouchDown = false;
                            mTouchDownX = event.getX();
                            mTouchDownY = event.getY();
                        }
                        mMatrixCurrent.set(mMatrixTouchDown);
                        // Measured from the anchor, not the last event, because the matrix is
                        // rebuilt from the baseline each time.
                        float translateX = event.getX() - mTouchDownX;
                        float translateY = event.getY() - mTouchDownY;
                        // And some slop considerations, but only while handling one finger
                        if (mOptions.panCheckSlop1Pointer && !mEnabledPan) {
                            double lenTouch = Math.sqrt(translateX * translateX + translateY
                                    * translateY);
                            // With slop 8 px and factor 1, a drag of up to 8 px from the anchor
                            // does nothing.
                            if (lenTouch <= mTouchSlopScaled * mSlopFactor) {
                                doTranslate = false;
                            }
                        }
                        if (doTranslate) {
                            // The first move past the slop only re-anchors here, so panning starts
                            // from zero and this event leaves the matrix at its baseline.
                            if (!mEnabledPan) {
                                mTouchDownX = event.getX();
                                mTouchDownY = event.getY();
                                mEnabledPan = true;
                            } else {
                                mMatrixCurrent.postTranslate(translateX, translateY);
                                if (!mChangedMatrix && mGestureListener != null) {
                                    mGestureListener.onInteractionStart(true);
                                }
                                changed = true;
                            }
                        }
                    }
                } else if (mCurrentTouchMode == TOUCH_MODE_FINGERS_TWO) {
                    // here, we create the actual matrix
                    mMatrixCurrent.set(mMatrixTouchDown);
                    if (mOptions.panMatrixWith2Pointers) {
                        // calculate the translation
                        calcCenterPoint(mTmpPF, event);
                        final float translateX = mTmpPF.x - mPointCenterTouchDownX;
                        final float translateY = mTmpPF.y - mPointCenterTouchDownY;
                        if (mOptions.panCheckSlop2Pointer && !mEnabledPan) {
                            double lenTouch = Math.sqrt(translateX * translateX + translateY
                                    * translateY);
                            // Two fingers need three times the slop before panning engages.
                            if (lenTouch <= mTouchSlopScaled * 3 * mSlopFactor) {
                                doTranslate = false;
                            }
                        }
                        if (doTranslate) {
                            if (!mEnabledPan) {
                                mEnabledPan = true;
                                // Stores the distance covered during the slop for later
                                // subtraction.
                                mTranslateOffsetX = translateX;
                                mTranslateOffsetY = translateY;
                            } else {

                                mMatrixCurrent.postTranslate(translateX - mTranslateOffsetX,
                                        translateY - mTranslateOffsetY);
                            }
                        }
                    }

                    // calculate the scaling
                    boolean doRescale = true;
                    float vecX;
                    float vecY;
                    // With one pointer the raw position stands in as the vector; both scale and
                    // rotation use it.
                    if (event.getPointerCount() > 1) {
                        vecX = event.getX(0) - event.getX(1);
                        vecY = event.getY(0) - event.getY(1);
                    } else {
                        vecX = event.getX();
                        vecY = event.getY();
                    }
                    if (mOptions.zoomMatrixWith2Pointers) {
                        float len = FloatMath.sqrt(vecX * vecX + vecY * vecY);
                        // Ratio of current to touch-down distance times the stored scale factor,
                        // e.g. 150/100 × 1 = 1.5.
                        float scale = len / mScaleDistanceTouchDown;
                        scale *= mScaleFactorTouchDown;
                        // Scale of the baseline matrix; e.g. baseline 2 and gesture 6 give 12,
                        // over a max of 10, so scale becomes 10/2 = 5.
                        float curScale = mMatrixCurrent.mapRadius(1);
                        float scaleScale = curScale * scale;
                        // check bounds
                        if (scaleScale < mMinScale) {
                            scale = mMinScale / curScale;
                        }
                        if (scaleScale > mMaxScale) {
                            scale = mMaxScale / curScale;
                        }
                        // some slop consideration
                        if (mOptions.scaleCheckSlop2Pointer && !mEnabledScale && scale <= mTouchSlopScaleUpper
                            && scale >= mTouchSlopScaleLower) {
                            doRescale = false;
                        }
                        if (doRescale) {
                            if (!mEnabledScale) {
                                // Engaging resets the reference distance to the present one, so
                                // scaling starts at 1 and this event applies none.
                                mEnabledScale = true;
                                if (event.getPointerCount() > 1) {
                                    vecX = event.getX(0) - event.getX(1);
                                    vecY = event.getY(0) - event.getY(1);
                                } else {
                                    vecX = event.getX();
                                    vecY = event.getY();
                                }
                                mScaleFactorTouchDown = mScaleFactorCurrent;
                                mScaleDistanceTouchDown = FloatMath.sqrt(vecX * vecX + vecY * vecY);
                                if (DEBUG)
                                    Log.d(getClass(), "mScaleF:" + mScaleFactorTouchDown);
                            } else {
                                calcCenterPoint(mTmpPF, event);
                                // Pivots on the present midpoint, so the pinch center follows the
                                // fingers.
                                mMatrixCurrent.postScale(scale, scale, mTmpPF.x, mTmpPF.y);
                            }
                        }
                    }

                    // calculate the rotation
                    doRescale = true; // FIXME use an own var for the rotation
                    // slop consuderation
                    if (mOptions.rotateMatrixWith2Pointers) {
                        // The UtilMath result for the touch-down and current vectors is passed to
                        // postRotate, which takes degrees.
                        float rotationDelta = (float) UtilMath.getAgle(mRotVecTouchDownX,
                                mRotVecTouchDownY, vecX, vecY);
                        // negate the value to make it correct against the user
                        // view (rotation axis on the screen rotates clockwise instead of
                        // counter clockwise)
                        if (mInvertRotation) {
                            rotationDelta = -rotationDelta;
                        }
                        // Updated even while the slop still holds rotation back.
                        mRotationCurrent = mRotationTouchDown + rotationDelta;
                        // If enabled, deltas up to 10 degrees in either direction do not start
                        // rotation.
                        if (mOptions.rotateCheckSlop2Pointer && !mEnabledRotate
                                && Math.abs(rotationDelta) <= mTouchSlopRotate) {
                            doRescale = false;
                        }
                        if (doRescale) {
                            if (!mEnabledRotate) {
                                // Engaging takes the present vector as the new reference, so
                                // rotation starts from zero and this event applies none.
                                mEnabledRotate = true;
                                if (event.getPointerCount() > 1) {
                                    mInvertRotation = event.getX(0) > event.getX(1)
                                            && event.getY(0) < event.getY(1)
                                            || event.getX(0) < event.getX(1)
                                            && event.getY(0) > event.getY(1);
                                    mRotVecTouchDownX = event.getX(0) - event.getX(1);
                                    mRotVecTouchDownY = event.getY(0) - event.getY(1);
                                } else {
                                    mRotVecTouchDownX = event.getX();
                                    mRotVecTouchDownY = event.getY();
                                }
                                mScaleFactorTouchDown = mScaleFactorCurrent;
                            } else {
                                calcCenterPoint(mTmpPF, event);
                                mMatrixCurrent.postRotate(rotationDelta, mTmpPF.x, mTmpPF.y);
                            }
                        }
                    }
                    // Two-finger moves count as a change even when every slop held back, so the
                    // interaction starts on the first such move.
                    if (!mChangedMatrix && mGestureListener != null) {
                        mGestureListener.onInteractionStart(true);
                    }
                    changed = true;
                }
                break;
        }
        // One change report per event, after all parts are applied.
        if (changed) {
            mChangedMatrix = true;
            if (mGestureListener != null) {
                mGestureListener.onMatrixChanged(mMatrixCurrent, true);
            }
        }
        // Every event is reported as consumed except during the zoom animation.
        return true;
    }

    /**
     * Holds until the next setGestureOptions call replaces it from the options.
     */
    public void setMinScale(float minScale) {
        mMinScale = minScale;
    }

    public void setMaxScale(float maxScale) {
        mMaxScale = maxScale;
    }

    /**
     * Switches and limits for the gestures; by default all four actions are on and only one-finger
     * pan checks its slop.
     */
    public static class GDOptions {
        public boolean panMatrixWith1Pointer = true;
        public boolean panMatrixWith2Pointers = true;
        public boolean zoomMatrixWith2Pointers = true;
        public boolean rotateMatrixWith2Pointers = true;
        public float minimumZoom = 0.1f;
        public float maximumZoom = 10f;
        public boolean panCheckSlop1Pointer = true;
        public boolean panCheckSlop2Pointer = false;
        public boolean scaleCheckSlop2Pointer = false;
        public boolean rotateCheckSlop2Pointer = false;
    }

    /**
     * If no value has been set, the default touch slop from Android is used
     *
     * @param touchSlopScaled
     */
    public void setTouchSlopScaled(int touchSlopScaled) {
        // Replaces the density-scaled platform slop taken in the constructor.
        this.mTouchSlopScaled = touchSlopScaled;
    }

    /**
     * This values will be applied against the final scaled touch slop value
     *
     * @param slopFactor
     */
    public void setSlopFactor(float slopFactor) {
        // E.g. slop 8 and factor 2 give 16 px for one finger and 48 px for two.
        this.mSlopFactor = slopFactor;
    }

    // FIXME fire changed event?
    public void resetMatrix() {
        // Both go to identity without telling the listener.
        mMatrixCurrent.reset();
        mMatrixTouchDown.reset();
    }

    public boolean isMultiTouchSinceTouchDown() {
        return mMultiTouchSinceTouchDown;
    }

    /**
     * Sets both matrices, so the next gesture starts from these values; the array must hold at
     * least nine entries.
     */
    public void setCurrentMatrix(float[] matrix) {
        mMatrixCurrent.setValues(matrix);
        mMatrixTouchDown.setValues(matrix);
    }

    public GDOptions getOptions() {
        return mOptions;
    }
}
