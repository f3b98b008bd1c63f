/*
 * Lays out the children of a ModularViewGroup as a vertical list whose items may differ in height,
 * creating views only for items inside the visible range mTop..mBottom. Item heights are cached in
 * mHeights by item position, and each child's view id is set to that position so live views and
 * cache entries match. cacheSizes builds or corrects the cache and the content totals;
 * layoutNormal then fills the range from scratch, or trims children that left it and adds
 * neighbours above and below. A child measuring differently from its cached height updates cache
 * and totals and triggers relayout, and clear marks the cache for rebuilding.
 */
package de.brilaro.android.core.ui.mvw.modlay;

import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.mvw.ModularViewGroup;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.RefBoolean;
import de.brilaro.core.lang.RefInt;

public class MLListVert extends MLList {
    /**
     * Modes reported as supported; childAddMeasureLayout stretches for the fill modes, offsets for
     * center and right, and leaves any other horizontal gravity at the left edge.
     */
    private static int[] SUPPORTED_GRAVITY = {
            Gravity.FILL, Gravity.FILL_HORIZONTAL,
            Gravity.CENTER, Gravity.CENTER_HORIZONTAL,
            Gravity.LEFT, Gravity.RIGHT
    };
    /**
     * Height of every item, indexed by item position, which is also the view id given to its
     * child; null until cacheSizes builds it.
     */
    private int[] mHeights;
    /**
     * Reused out-parameters: obtainViewSize writes an item's width into mPointerInt1 and its
     * height into mPointerInt2.
     */
    private RefInt mPointerInt1 = new RefInt();
    private RefInt mPointerInt2 = new RefInt();
    /**
     * Receives from obtainView whether the returned view was prepared for reuse, which decides
     * between adding and reattaching it.
     */
    private RefBoolean mPointerBoolean1 = new RefBoolean();


    /**
     * If all views of the list are removed, the cached heights array (mHeights) has to be rebuilt at the next
     * call of {@link #cacheSizes(int, int)}.
     */
    private boolean mClearHeights = false;

    public MLListVert(ModularViewGroup mvg) {
        super(mvg);
    }

    @Override
    protected int[] getSupportedGravityModes() {
        return SUPPORTED_GRAVITY;
    }

    /**
     * Width is EXACTLY for MATCH_PARENT children, AT_MOST the list width once that is positive,
     * otherwise UNSPECIFIED; a height spec of 0 is UNSPECIFIED with size 0, so the child picks its
     * own height.
     */
    @Override
    public void childMeasure(View v, MLListLayoutParams lp) {
        int eValueWidth = lp.width == ViewGroup.LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY :
                (mWidth > 0 ? MeasureSpec.AT_MOST : MeasureSpec.UNSPECIFIED);
        int ewSpec = MeasureSpec.makeMeasureSpec(mWidth, eValueWidth);
        v.measure(ewSpec, 0);
    }

    /**
     * Adds or reattaches the view for item id, measures it when forced or when it requested
     * layout, and places it. With alignTopOfChild, top is the child's bottom edge (growing
     * upward); otherwise it is its top edge. Offsets are content coordinates, so mPaddingTop is
     * added before layout.
     */
    private void childAddMeasureLayout(View v, int id, int top, boolean alignTopOfChild, boolean preparedForReUse, boolean forceMeasure) {
        int index;
        final boolean needToMeasure = forceMeasure || v.isLayoutRequested();
        final MLListLayoutParams lp = getLayoutParams(v);

        // Children placed above are added at index -1, children placed below at index 0.
        if (alignTopOfChild) {
            index = -1;
        } else {
            index = 0;
        }

        // continue with normal procedure
        v.setId(id);
        // A view not prepared for reuse, or whose params were never added, goes through
        // addViewInLayout and flags its params; otherwise it is only reattached.
        if (!preparedForReUse || !lp.viewAdded) {
            mMVG.addViewInLayout(v, index, lp, true);
            lp.viewAdded = true;
        } else {
            mMVG.attachViewToParent(v, index, lp);
            v.invalidate(); // TODO check if this invalidate can be dropped?
        }

        // Skipping measurement keeps the view's previous measured size and calls
        // cleanupLayoutState on it instead.
        if (needToMeasure) {
            v.forceLayout();
            childMeasure(v, lp);
        } else {
            mMVG.cleanupLayoutState(v);
        }

        final int childHeight = v.getMeasuredHeight();
        final int childTop;
        final int childRight;
        int childLeft = 0;
        // childRight holds a width, not an edge. Example: list width 300 and child width 100 give
        // a left offset of 100 for center and 200 for right.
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
        // Example: top 500, padding top 20, height 80 and margins 5 place an upward child from 435
        // to 515, a downward one from 525 to 605.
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

    @Override
    protected void cacheSizes(int width, int height) {
        // After clear the array is dropped and rebuilt just below from obtainViewSize for every
        // item; current children are not re-measured in this call.
        if (mClearHeights) {
            mHeights = null;
            mClearHeights = false;
        } else if (mMVG.isLayoutRequested()) {
            final int childCount = mVG.getChildCount();
            // With mWidth -1, childMeasure measures non-MATCH_PARENT children with UNSPECIFIED
            // width.
            mWidth = -1;

            // first measure all children which requested a layout
            for (int i = 0; i < childCount; i++) {
                View v = mVG.getChildAt(i);
                if (v.isLayoutRequested()) {
                    MLListLayoutParams lp = getLayoutParams(v);
                    childMeasure(v, lp);

                    // remember size changes for children's
                    final int id = v.getId(); // the id of a child is its list position
                    if (mHeights[id] != v.getMeasuredHeight()) {
                        onChildSizeChanged(v.getMeasuredWidth(), mHeights[id], v.getMeasuredWidth(), v.getMeasuredHeight());
                        // update height for drawn children;
                        mHeights[id] = v.getMeasuredHeight();
                    }
                }
            }
        }

        // Totals restart from zero: width is the widest item, height the sum of heights plus one
        // mPaddingInner per gap, e.g. 40, 60 and 50 with padding 10 give 170. With zero items the
        // array stays null, so layoutNormal does nothing.
        if (mHeights == null) {
            final int itemCount = mMVG.getItemCount();
            if (itemCount >= 1) {
                mHeights = new int[itemCount];
                mCachedWidth = 0;
                mCachedHeight = 0;

                // initialize null heights
                for (int i = 0; i < itemCount; i++) {
                    mMVG.obtainViewSize(i, mPointerInt1, mPointerInt2);
                    mHeights[i] = mPointerInt2.get();
                    mCachedWidth = Math.max(mCachedWidth, mPointerInt1.get());
                    mCachedHeight += mPointerInt2.get();
                }
                mCachedHeight += mPaddingInner * (itemCount - 1);
            }
        }
    }

    /**
     * Only flags the cache; until cacheSizes runs, layoutNormal and getCachedHeightOfChildren
     * treat the heights as missing.
     */
    @Override
    public void clear() {
        super.clear();
        mClearHeights = true;
    }

    @Override
    protected String getName() {
        return "Modular Layout List Vertical";
    }

    /**
     * Does nothing until heights exist. With no children it fills mTop..mBottom; with a measure
     * pass pending it relayouts; otherwise it trims off-screen children and extends from the first
     * child upward and the last child downward.
     */
    @Override
    protected void layoutNormal() {
        if (mHeights != null && !mClearHeights) { // check if layout has been measured at least once
            final int childCount = mVG.getChildCount();
            if (childCount == 0) { // list not initialized
                // absolutely first time after the creation of this view
                fillList(mTop, mBottom, false);
            } else if (mMVG.isLayoutRequested()) { // if the measure bit is set
                relayout();
            } else {
                // we have at least one visible child on the list and no measure pass is waiting here

                // first: remove invisible views
                removeNonVisibleViews();

                // verify
                if (mVG.getChildCount() == 0) {
                    fillList(mTop, mBottom, false);
                } else {
                    // fill up and then down if necessary
                    View topChild = mMVG.getFirstChild();
                    View bottomChild = mMVG.getLastChild();

                    // The new edges lie one mPaddingInner gap beyond the current first and last
                    // children, converted to content coordinates by removing mPaddingTop.
                    fillListUp(mTop, topChild.getTop() - mPaddingTop - mPaddingInner, topChild.getId() - 1);
                    fillListDown(bottomChild.getBottom() - mPaddingTop + mPaddingInner, mBottom, bottomChild.getId() + 1);
                }
            }
        }
    }

    /**
     * Cached width only grows; height moves by the difference, e.g. a child growing from 40 to 70
     * adds 30.
     */
    @Override
    protected void onChildSizeChanged(int oldw, int oldh, int neww, int newh) {
        mCachedWidth = Math.max(mCachedWidth, neww);
        mCachedHeight += -oldh + newh;
        mSizedChanged = true;
    }

    /**
     * Edges minus mPaddingTop are compared with mTop and mBottom, so a child stays while it
     * touches the range.
     */
    private void removeNonVisibleViews() {
        View child;
        // remove top non-visible elements
        while ((child = mMVG.getFirstChild()) != null && (child.getBottom() - mPaddingTop) < mTop) {
            mMVG.removeChild(child);
        }

        // remove bottom non-visible elements
        while ((child = mMVG.getLastChild()) != null && (child.getTop() - mPaddingTop) > mBottom) {
            mMVG.removeChild(child);
        }
    }

    /**
     * Accumulates height plus gap to the first item whose end passes top, then places items
     * downward until the offset exceeds bottom. Example: heights 100, padding 10, top 250 give
     * ends 110, 220, 330, so item 2 starts at 220. A changed height leads to relayout instead of
     * the fill notification; if top is past the last item nothing is added.
     */
    private void fillList(final int top, final int bottom, final boolean loadingChildrenLazy) {
        final int itemCount = mMVG.getItemCount();

        // skip as many children which are not in the screen
        int i = 0;
        int pos = 0;
        for (; i < itemCount; i++) {
            pos += mHeights[i] + mPaddingInner;
            if (pos > top) {
                break;
            }
        }


        if (i < itemCount) {
            boolean changedSizes = false;
            pos -= mHeights[i] + mPaddingInner;

            View v;
            for (; i < itemCount; i++) {
                v = mMVG.obtainView(i, mPointerBoolean1, loadingChildrenLazy);
                childAddMeasureLayout(v, i, pos, false, mPointerBoolean1.get(), true);
                if (mHeights[i] != v.getMeasuredHeight()) {
                    onChildSizeChanged(v.getMeasuredWidth(), mHeights[i], v.getMeasuredWidth(),
                            v.getMeasuredHeight());
                    mHeights[i] = v.getMeasuredHeight();
                    changedSizes = true;
                }

                pos += mHeights[i] + mPaddingInner;
                if (pos > bottom) {
                    break;
                }
            }


            if (changedSizes) {
                relayout();
            } else if (mOnLayoutFilledListener != null) {
                mOnLayoutFilledListener.onLayoutFilled();
            }
        }
    }

    /**
     * Places items from start downward at the running offset until the items run out or the offset
     * passes bottom.
     */
    private void fillListDown(int top, int bottom, int start) {
        final int itemCount = mMVG.getItemCount();

        int i = start;
        int pos = top;

        boolean changedSizes = false;
        View v;
        while (i < itemCount && pos <= bottom) {
            v = mMVG.obtainView(i, mPointerBoolean1, false);
            childAddMeasureLayout(v, i, pos, false, mPointerBoolean1.get(), true);

            if (mHeights[i] != v.getMeasuredHeight()) {
                onChildSizeChanged(v.getMeasuredWidth(), mHeights[i], v.getMeasuredWidth(),
                        v.getMeasuredHeight());
                mHeights[i] = v.getMeasuredHeight();
                changedSizes = true;
            }

            pos += mHeights[i] + mPaddingInner;
            i++;
        }

        if (changedSizes) {
            relayout();
        }
    }

    /**
     * pos is the bottom edge of item start; items are stacked above with falling index until index
     * 0 is passed or pos reaches top.
     */
    private void fillListUp(int top, int bottom, int start) {
        int i = start;
        int pos = bottom;

        boolean changedSizes = false;

        View v;
        while (i >= 0 && pos > top) {
            v = mMVG.obtainView(i, mPointerBoolean1, false);
            childAddMeasureLayout(v, i, pos, true, mPointerBoolean1.get(), true);
            if (mHeights[i] != v.getMeasuredHeight()) {
                onChildSizeChanged(v.getMeasuredWidth(), mHeights[i], v.getMeasuredWidth(),
                        v.getMeasuredHeight());
                mHeights[i] = v.getMeasuredHeight();
                changedSizes = true;
            }

            pos -= mHeights[i] + mPaddingInner;
            i--;
        }

        if (changedSizes) {
            relayout();
        }
    }

    /**
     * Height of items startId up to but excluding endId, gaps between them included, e.g. heights
     * 50 and 60 with padding 8 give 118. Returns -1 without a valid cache, -mPaddingInner for an
     * empty range, and throws for ids outside the cache.
     */
    public int getCachedHeightOfChildren(int startId, int endId) {
        if (mHeights != null && !mClearHeights) {
            int sum = 0;
            for (int i = startId; i < endId; i++) {
                sum += mHeights[i]+mPaddingInner;
            }

            sum -= mPaddingInner;

            return sum;
        } else {
            return -1;
        }
    }

    @Override
    public void setLoadingChildrenLazy(boolean lazy) {
        throw new NotYetImplementedException();
    }

    @Override
    public int getSpecificItemLeft(int index) {
        throw new NotYetImplementedException();
    }
}
