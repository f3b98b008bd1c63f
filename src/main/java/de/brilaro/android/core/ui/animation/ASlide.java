package de.brilaro.android.core.ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

/**
 * Slide view inside parent view layout
 *
 * Flow for using this class:
 *
 *  1. Constructor       (init view or not and setting view visible or gone)
 *  2. setTranslocation
 *  3. Call open or close methods
 *
 */
public class ASlide {

    /**
     * onOpen and onClose fire when a transition starts. onOpened and onClosed fire from the
     * animation's end listener.
     */
    public interface SlideListener {
        public void onOpen();
        public void onOpened();
        public void onClose();
        public void onClosed();
    }

    // view
    private View mView;
    // state of view
    public static final int STATE_CLOSED = 0;
    public static final int STATE_OPENING = 1;
    public static final int STATE_OPEN = 2;
    public static final int STATE_CLOSING = 3;
    // duration
    private final long DURATION_ANIM_OPENCLOSE = 400;
    private long mDuration = DURATION_ANIM_OPENCLOSE;

    // animation for slide content
    private AnimationAlpha mAnimOpenClose;
    /**
     * Reused by getPositionOffset so that no object is allocated per call.
     */
    private Transformation mTrans = new Transformation();


    private final boolean mOpenAtStart;
    /**
     * open() and close() set OPENING or CLOSING. Only the end listener sets OPEN or CLOSED.
     */
    private int mState = STATE_CLOSED;

    /**
     * Positions are carried as the AnimationAlpha value, not as opacity, and read back through
     * getPositionOffset.
     */
    private int mFrom, mTo;

    private boolean mChangeVisibility= true;
    private boolean mIsLayoutAnimation = true;

    private ASlide.SlideListener mListener;

    /**
     *
     * @param view                 the slide view
     * @param from                 animate from this status
     * @param to                   animate to this status
     * @param openAtStart          animation is open at start
     * @param changeVisibility     change the view visiblity VISIBLE|GONE if open or close
     * @param isLayoutAnimation    when the layout was changed and the animation open or close
     *                             run then the parameter must be be set to true, otherwise false.
     *
     */
    public ASlide(View view, int from, int to, boolean openAtStart, boolean changeVisibility, boolean isLayoutAnimation) {
        mOpenAtStart = openAtStart;
        mView = view;
        mFrom = from;
        mTo = to;
        mChangeVisibility = changeVisibility;
        mIsLayoutAnimation = isLayoutAnimation;

        // A slide that starts closed is hidden. One that starts open keeps its current visibility.
        if (!openAtStart && mChangeVisibility) {
            mView.setVisibility(View.GONE);
        }

        initAnimation();

        if (openAtStart) {
            mState = STATE_OPEN;
        } else {
            mState = STATE_CLOSED;
        }

    }

    public ASlide(View view, int from, int to, boolean openAtStart) {
        this(view, from, to, openAtStart, true, true);
    }

    public ASlide(View view, int from, int to, boolean openAtStart, boolean changeVisibility) {
        this(view, from, to, openAtStart, changeVisibility, true);
    }

    /**
     * Resets the animation to the resting value of the starting state (mTo if opened at start,
     * else mFrom), not of the current state.
     */
    public void setTranslocation(int from, int to) {
        if (!(mFrom == from && mTo == to)) {
            mFrom = from;
            mTo = to;
            if (mOpenAtStart) {
                mAnimOpenClose.set(mTo, mTo);
            } else {
                mAnimOpenClose.set(mFrom, mFrom);
            }
        }
    }

    private void initAnimation() {
        // from equals to, so the position stays constant until open() or close() sets a range.
        if (mOpenAtStart) mAnimOpenClose = new AnimationAlpha(mTo, mTo);
        else mAnimOpenClose = new AnimationAlpha(mFrom, mFrom);

        mAnimOpenClose.setInterpolator(new DecelerateInterpolator());
        mAnimOpenClose.setDuration(mDuration);

        // Keeps the end value after finishing, so getPositionOffset keeps returning the final
        // position.
        mAnimOpenClose.setFillAfter(true);
        mAnimOpenClose.startNow();
        mAnimOpenClose.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // An end in any other state, such as the initial run, changes nothing.
                if (mState == STATE_CLOSING) {
                    mState = STATE_CLOSED;
                    if (mChangeVisibility) mView.setVisibility(View.GONE);
                    if (mListener != null) {
                        mListener.onClosed();
                    }
                } else if (mState == STATE_OPENING) {
                    mState = STATE_OPEN;
                    if (mListener != null) mListener.onOpened();
                }
            }
        });
    }

    /**
     * When need you don't want to set the visibility
     * for slide view.
     *
     * @param changeVisibility
     * - true change visibility between Visible|GONE
     * - false does not change visibility
     */
    public void setChangeVisibility(boolean changeVisibility) {
        mChangeVisibility = changeVisibility;
    }

    /**
     * Takes effect from the next start of the animation.
     */
    public void setDuration(long durationMillis) {
        if (mAnimOpenClose != null) {
            mAnimOpenClose.setDuration(durationMillis);
        }
        mDuration = durationMillis;
    }

    public int getPositionOffset() {
        // Animation.getTransformation fires the end listener once the duration has passed. In
        // layout mode the animation is not attached to mView, so OPEN and CLOSED are reached only
        // through calls to this method.
        mAnimOpenClose.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTrans);
        // Truncates toward zero: 120.8 becomes 120.
        return (int)mTrans.getAlpha();
    }

    /**
     *
     * @return
     * - true start open the slide
     * - false  can not open, because slide is opened or is opening
     */
    public boolean open() {
        boolean res = false;
        if (   mState != ASlide.STATE_OPEN
            && mState != ASlide.STATE_OPENING) {
            if (mChangeVisibility) mView.setVisibility(View.VISIBLE);
            if (mIsLayoutAnimation) mView.requestLayout();
            // Always starts from mFrom, so reversing an unfinished close jumps to the closed end
            // before opening.
            mAnimOpenClose.set(mFrom, mTo);
            if (mIsLayoutAnimation) {
                mAnimOpenClose.start();
            } else {
                mView.startAnimation(mAnimOpenClose);
            }
            // State is set after starting, so listeners see OPENING inside onOpen.
            mState = ASlide.STATE_OPENING;
            res = true;
            if (mListener != null) mListener.onOpen();
        }
        return res;
    }

    /**
     *
     * @return
     * - true start close the slide
     * - false  can not close, because slide is closed or is closing
     */
    public boolean close() {
        boolean res = false;
        if (mState != ASlide.STATE_CLOSED
                && mState != ASlide.STATE_CLOSING) {

            if (mIsLayoutAnimation) mView.requestLayout();
            // Always starts from mTo, so reversing an unfinished open jumps to the open end.
            mAnimOpenClose.set(mTo, mFrom);
            mAnimOpenClose.start();
            if (mIsLayoutAnimation) {
                mAnimOpenClose.start();
            } else {
                mView.startAnimation(mAnimOpenClose);
            }
            mState = ASlide.STATE_CLOSING;
            res = true;
            if (mListener != null) mListener.onClose();
        }
        return res;
    }

    /**
     * @return true if animation has end
     */
    public boolean animHasEnded() {
        // In layout mode this reflects only the last getPositionOffset call.
        return mAnimOpenClose.hasEnded();
    }

    public void openClose() {
        // OPENING counts as open here, so toggling during an opening starts a close.
        if (mState != STATE_CLOSED && mState != STATE_CLOSING) {
            close();
        } else {
            open();
        }
    }

    public boolean isOpenOrOpening() {
        return mState == STATE_OPEN || mState == STATE_OPENING;
    }

    public boolean isCloseOrClosing() {

        return mState == STATE_CLOSED || mState == STATE_CLOSING;
    }

    public int getState() {
        return mState;
    }

    public boolean isOpening() {
        return mState == STATE_OPENING;
    }

    public boolean isClosing() {
        return mState == STATE_CLOSING;
    }


    public void setSlideListener(ASlide.SlideListener listener) {
        mListener = listener;
    }
}
