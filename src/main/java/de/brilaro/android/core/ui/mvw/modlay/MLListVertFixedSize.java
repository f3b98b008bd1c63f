/*
 * Lays out a vertical list whose items all share the size set by setChildSize, so positions follow
 * from the index alone: item i starts at i*(mChildHeight+mPaddingInner) in content coordinates.
 * Children exist only for the visible range mTop..mBottom; layoutNormal fills it from scratch when
 * empty, relayouts when a measure pass is pending, or trims off-screen children and extends above
 * and below the rest. Each child's view id is its item index, which the position arithmetic relies
 * on.
 */
package de.brilaro.android.core.ui.mvw.modlay;

import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.mvw.ModularViewGroup;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.RefBoolean;

public class MLListVertFixedSize extends MLList {
    private static final boolean DEBUG = false;
    private int mChildWidth, mChildHeight;
    private RefBoolean mPointerBoolean1 = new RefBoolean();

    public MLListVertFixedSize(ModularViewGroup mvg) {
        super(mvg);
    }

    /**
     * Must be set before layout; if mChildHeight+mPaddingInner is zero, the integer division in
     * fillList throws ArithmeticException.
     */
    public void setChildSize(int width, int height) {
        mChildWidth = width;
        mChildHeight = height;
    }

    /**
     * Builds a new array on each call.
     */
    @Override
    protected int[] getSupportedGravityModes() {
        return new int[] {
            Gravity.FILL, Gravity.FILL_HORIZONTAL,
            Gravity.CENTER, Gravity.CENTER_HORIZONTAL,
            Gravity.LEFT, Gravity.RIGHT
        };
    }

    /**
     * Same width rules as any list measure here; height spec 0 leaves height unspecified.
     */
    @Override
    public void childMeasure(View v, MLListLayoutParams lp) {
        int eValueWidth = lp.width == ViewGroup.LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY :
                (mWidth > 0 ? MeasureSpec.AT_MOST : MeasureSpec.UNSPECIFIED);
        int ewSpec = MeasureSpec.makeMeasureSpec(mWidth, eValueWidth);
        v.measure(ewSpec, 0);
    }

    private void childAddMeasureLayout(View v, int id, int top, boolean alignTopOfChild, boolean preparedForReUse, boolean forceMeasure) {
        int index;
        final boolean needToMeasure = forceMeasure || v.isLayoutRequested();
        final MLListLayoutParams lp = getLayoutParams(v);

        if (alignTopOfChild) {
            index = -1;
        } else {
            index = 0;
        }

        // continue with normal procedure
        v.setId(id);
        if (!preparedForReUse || !lp.viewAdded) {
            mMVG.addViewInLayout(v, index, lp, true);
            lp.viewAdded = true;
        } else {
            mMVG.attachViewToParent(v, index, lp);
            v.invalidate(); // TODO check if this invalidate can be dropped?
        }

        if (needToMeasure) {
            v.forceLayout();
            childMeasure(v, lp);
        }  else {
            mMVG.cleanupLayoutState(v);
        }

        // The slot height is always mChildHeight, whatever the view measured.
        final int childHeight = mChildHeight;
        final int childTop;
        final int childRight;
        int childLeft = 0;
        if (mGravity == Gravity.FILL || mGravity == Gravity.FILL_HORIZONTAL) {
            childRight = mWidth;
        } else {
            childRight = v.getMeasuredWidth();
            switch (mGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                case Gravity.CENTER_HORIZONTAL:
                    childLeft = ((mWidth / 2) - (v.getMeasuredWidth() / 2));
                    break;
                case Gravity.RIGHT:
                    childLeft = (mWidth - (v.getMeasuredWidth()));
                    break;
            }
        }
        childLeft += mPaddingLeft;
        childTop = top + mPaddingTop;
        if (alignTopOfChild) {
            v.layout(childLeft, childTop - childHeight - lp.bottomMargin, childLeft + childRight,
                        childTop - lp.bottomMargin);
        } else {
            v.layout(childLeft, childTop + lp.topMargin, childLeft + childRight, childTop
                    + childHeight + lp.topMargin);
        }

        mMVG.restoreState(v);

        if (mOnAddViewListener != null) {
            mOnAddViewListener.onAddView(v);
        }
    }

    /**
     * Re-measured children record nothing since sizes are fixed; totals are arithmetic, e.g.
     * height 40, padding 10 and 5 items give 50*5-10=240, and zero items give -mPaddingInner.
     */
    @Override
    public void cacheSizes(int width, int height) {
        if (mMVG.isLayoutRequested()) {
            final int childCount = mVG.getChildCount();
            mWidth = -1;

            // first measure
            for (int i = 0; i < childCount; i++) {
                View v = mVG.getChildAt(i);
                if (v.isLayoutRequested()) {
                    MLListLayoutParams lp = getLayoutParams(v);
                    childMeasure(v, lp);
                }
            }
        }

        final int itemCount = mMVG.getItemCount();
        mCachedWidth = mChildWidth;
        mCachedHeight = (mChildHeight+mPaddingInner) * itemCount - mPaddingInner;

    }

    @Override
    protected String getName() {
        return "Modular Layout List Vertical Fixed Size";
    }

    @Override
    protected void layoutNormal() {
        final int childCount = mVG.getChildCount();
        if (childCount == 0) { // list not initialized
            // absolutely first time after the creation of this view
            fillList(mTop, mBottom, false);
        } else if (mMVG.isLayoutRequested()) { // if the measure bit is set
            relayout();
        } else {
            removeNonVisibleViews();

            // verify
            if (mVG.getChildCount() == 0) {
                fillList(mTop, mBottom, false);
            } else {
                // fill up and then down if necessary
                View topChild = mMVG.getFirstChild();
                View bottomChild = mMVG.getLastChild();

                // Item id-1 ends at id*(h+gap)-gap and item id+1 starts at (id+1)*(h+gap); with
                // height 40, gap 10, first child 3 and last child 6 these are 140 and 350.
                fillListUp(mTop, topChild.getId() * (mChildHeight+mPaddingInner) - mPaddingInner, topChild.getId() - 1);
                fillListDown(bottomChild.getId() * (mChildHeight+mPaddingInner) + mChildHeight + mPaddingInner, mBottom, bottomChild.getId() + 1);
            }
        }
    }

    /**
     * Bounds come from ids, not view geometry: the top loop removes children whose computed bottom
     * less mPaddingTop is above mTop, the bottom loop those whose computed top is below mBottom.
     */
    private void removeNonVisibleViews() {
        View child;
        // remove top non-visible elements
        while ((child = mMVG.getFirstChild()) != null ) {
            if (child.getId()*(mChildHeight+mPaddingInner) + mChildHeight - mPaddingTop < mTop) {
                mMVG.removeChild(child);
            } else break;
        }

        // remove bottom non-visible elements
        while ((child = mMVG.getLastChild()) != null && child.getId()*(mChildHeight+mPaddingInner) > mBottom )  {
            mMVG.removeChild(child);
        }
    }

    /**
     * Example: padding top 0, top 120, height 40, gap 10 give 130/50-1 = 1, so placing starts with
     * item 1 at 50 and continues until the offset passes bottom. The listener is notified whenever
     * start is within the items.
     */
    private void fillList(final int top, final int bottom, final boolean loadingChildrenLazy) {
        final int itemCount = mMVG.getItemCount();

        // skip as many children which are not in the screen
        int start = (mPaddingTop + top + mPaddingInner) / (mChildHeight+mPaddingInner) - 1;
        if (start < 0) {
            start = 0;
        }

        int pos = start * (mChildHeight+mPaddingInner);
        if (start < itemCount) {
            for (int i = start; i < itemCount; i++) {
                View v = mMVG.obtainView(i, mPointerBoolean1, loadingChildrenLazy);
                childAddMeasureLayout(v, i, pos, false, mPointerBoolean1.get(), true);
                pos += mChildHeight + mPaddingInner;
                if (pos > bottom) {
                    break;
                }
            }

            if (mOnLayoutFilledListener != null) {
                mOnLayoutFilledListener.onLayoutFilled();
            }
        }
    }

    /**
     * Places items downward from start until items run out or pos passes bottom.
     */
    private void fillListDown(int top, int bottom, int start) {
        final int itemCount = mMVG.getItemCount();

        int i = start;
        int pos = top;

        View v;
        while (i < itemCount && pos <= bottom) {
            v = mMVG.obtainView(i, mPointerBoolean1, false);
            childAddMeasureLayout(v, i, pos, false, mPointerBoolean1.get(), true);
            pos += mChildHeight + mPaddingInner;
            i++;
        }
    }

    /**
     * pos is the bottom edge of item start; items stack upward until index 0 is passed or pos
     * reaches top.
     */
    private void fillListUp(int top, int bottom, int start) {
        int i = start;
        int pos = bottom;

        View v;
        while (i >= 0 && pos > top) {
            v = mMVG.obtainView(i, mPointerBoolean1, false);
            childAddMeasureLayout(v, i, pos, true, mPointerBoolean1.get(), true);
            pos -= mChildHeight + mPaddingInner;
            i--;
        }
    }

    @Override
    public void setLoadingChildrenLazy(boolean lazy) {

    }

    @Override
    public int getSpecificItemLeft(int index) {
        throw new NotYetImplementedException();
    }
}
