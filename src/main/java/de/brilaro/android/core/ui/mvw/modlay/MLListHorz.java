/*
 * Lays out the items of a ModularViewGroup in one row and creates child views only for items
 * between mLeft and mRight. cacheSizes builds mWidths, one width per item taken from
 * obtainViewSize, and the total row width. layoutNormal uses those widths to place children, drop
 * the ones that scrolled out and fill the gaps on both sides. Each child's id is set to its item
 * position and indexes mWidths. When a child measures to a width other than the cached one, the
 * cache and total are corrected, and an optional listener hears of corrections made while
 * mIsMovingLeft is set.
 */
package de.brilaro.android.core.ui.mvw.modlay;

import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.model.IDataLazy;
import de.brilaro.android.core.ui.mvw.ModularViewGroup;
import de.brilaro.core.lang.RefBoolean;
import de.brilaro.core.lang.RefInt;
import de.brilaro.core.log.Log;

/**
 * A simple implementation of an list layed out horizontally.
 */
public class MLListHorz extends MLList
{

    /**
     * Receives width corrections made while mIsMovingLeft is true, that is after a leftward fill
     * and before the next rightward fill.
     */
    public interface OnChildSizeChangedListener
    {

        /**
         * Called with the previously cached width and the newly measured width of the item.
         */
        public void onChildSizeChangedLeft(int oldWidth, int newWidth);

    }

    /**
     * While true, every fill, addition and removal writes a debug log line.
     */
    private static final boolean DEBUG = true;
    // helper
    private RefInt mPointerInt1 = new RefInt();
    /**
     * Together with mPointerInt1, receives the width and height from obtainViewSize and is reused
     * for every item.
     */
    private RefInt mPointerInt2 = new RefInt();
    /**
     * Set by obtainView to whether the returned view was recycled, and passed on to
     * childAddMeasureLayout.
     */
    private RefBoolean mPointerBoolean1 = new RefBoolean();
    // data
    private int[] mWidths;
    /**
     * Height last passed to cacheSizes; a change discards mWidths, and childMeasure uses it as the
     * height limit.
     */
    private int mMaxHeight;
    /**
     * Set by clear or by a height change, so the next cacheSizes rebuilds mWidths from scratch.
     */
    private boolean mClearWidths = false;
    /**
     * When true, children are cast to IDataLazy, so they must implement it, and a measured width
     * replaces the cached one only once the child has finished loading.
     */
    private boolean mLoadingChildrenLazy = false;
    /**
     * Set in fillListLeft and left set until fillListRight clears it, so it also decides whether
     * corrections in cacheSizes and fillList reach the listener.
     */
    private boolean mIsMovingLeft = false;
    private OnChildSizeChangedListener mOnChildSizeChangedListener;

    public MLListHorz(ModularViewGroup mvg)
    {
        super(mvg);
    }

    @Override
    protected int[] getSupportedGravityModes()
    {
        return new int[]{Gravity.FILL, Gravity.FILL_VERTICAL, Gravity.CENTER, Gravity.CENTER_VERTICAL, Gravity.TOP,
                Gravity.BOTTOM};
    }

    /**
     * A width spec of 0 is size 0 with mode UNSPECIFIED, so children take their natural width;
     * height is exactly mMaxHeight for MATCH_PARENT, otherwise at most mMaxHeight, or unbounded
     * while mMaxHeight is below 1.
     */
    @Override
    public void childMeasure(View child, MLListLayoutParams llp)
    {
        int heightSpec;
        if (llp.height == ViewGroup.LayoutParams.MATCH_PARENT)
        {
            heightSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.EXACTLY);
        }
        else
        {
            heightSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, mMaxHeight < 1 ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST);
        }
        child.measure(0, heightSpec);
    }


    /**
     * Adds the child for item position and lays it out at content x left: when leftOfLeft, left is
     * the child's right edge and it extends leftwards, otherwise left is its left edge. A recycled
     * view that was added before is reattached instead of added again.
     */
    private void childAddMeasureLayout(View child,
                                       int position,
                                       int left,
                                       boolean leftOfLeft,
                                       boolean viewWasRecycled,
                                       boolean forceMeasure)
    {
        boolean needToMeasure = forceMeasure || child.isLayoutRequested();
        MLListLayoutParams llp = getLayoutParams(child);
        // The id doubles as the index into mWidths in cacheSizes and as the anchor for the next
        // fill in layoutNormal.
        child.setId(position);
        if (viewWasRecycled && llp.viewAdded)
        {
            mMVG.attachViewToParent(child, leftOfLeft ? -1 : 0, llp);
            child.invalidate();
        } else
        {
            mMVG.addViewInLayout(child, leftOfLeft ? -1 : 0, llp, true);
            llp.viewAdded = true;
        }

        if (needToMeasure)
        {
            child.forceLayout();
            childMeasure(child, llp);
        } else
        {
            mMVG.cleanupLayoutState(child);
        }

        int childWidth = child.getMeasuredWidth();

        int childHeight;
        int childTop = 0;
        // Fill modes stretch the child to the full mHeight whatever its measured height.
        if ((mGravity == Gravity.FILL) || (mGravity == Gravity.FILL_VERTICAL))
        {
            childHeight = mHeight;
        } else
        {
            childHeight = child.getMeasuredHeight();
            switch (mGravity & Gravity.VERTICAL_GRAVITY_MASK)
            {
                case Gravity.CENTER_VERTICAL:
                    // For example, mHeight 100 and a measured height of 40 give top 30, and BOTTOM
                    // gives 60.
                    childTop = mHeight / 2 - child.getMeasuredHeight() / 2;
                    break;
                case Gravity.BOTTOM:
                    childTop = mHeight - child.getMeasuredHeight();
                    break;
                // Gravity.TOP keeps childTop at 0
            }
        }
        // left is in content coordinates; mPaddingLeft shifts it into view coordinates, and
        // removeNonVisibleViews and layoutNormal subtract it again.
        int x = left + mPaddingLeft;
        childTop += mPaddingTop;
        if (leftOfLeft)
        {
            child.layout(x - childWidth - llp.rightMargin, childTop, x - llp.rightMargin, childTop
                    + childHeight);
        } else
        {
            child.layout(x + llp.leftMargin, childTop, x + childWidth + llp.leftMargin, childTop
                    + childHeight);
        }

        mMVG.restoreState(child);
        if (mOnAddViewListener != null)
        {
            mOnAddViewListener.onAddView(child);
        }
    }

    /**
     * Works in three phases: a changed h drops all cached widths; otherwise, if a layout is
     * pending, children asking for layout are remeasured and their cached widths corrected;
     * finally a missing cache is rebuilt for every item.
     */
    @Override
    protected void cacheSizes(int w, int h)
    {
        if (mMaxHeight != h)
        {
            mClearWidths = true;
        }
        mMaxHeight = h;
        if (mClearWidths)
        {
            mWidths = null;
            mClearWidths = false;
        } else if (mMVG.isLayoutRequested())
        {
            int s = mVG.getChildCount();
            for (int i = 0; i < s; i++)
            {
                View child = mVG.getChildAt(i);
                if (child.isLayoutRequested() && (!mLoadingChildrenLazy || ((IDataLazy) child).hasFinishedLoading()))
                {
                    childMeasure(child, getLayoutParams(child));

                    // Child ids equal item positions, so they index mWidths directly.
                    int idx = child.getId();
                    if (mWidths[idx] != child.getMeasuredWidth())
                    {
                        int cts = mWidths[idx];
                        mWidths[idx] = child.getMeasuredWidth();
                        onChildSizeChanged(cts, child.getMeasuredHeight(), child.getMeasuredWidth(), child.getMeasuredHeight());
                        if (mIsMovingLeft && mOnChildSizeChangedListener != null)
                        {
                            mOnChildSizeChangedListener.onChildSizeChangedLeft(cts, child.getMeasuredWidth());
                        }

                    }
                }

            }
        }
        if (mWidths == null)
        {
            int s = mMVG.getItemCount();
            if (s >= 1)
            {
                // For example, widths 100, 50 and 80 with mPaddingInner 10 give mCachedWidth 230 +
                // 2·10 = 250; with no items mWidths stays null and layoutNormal does nothing.
                mWidths = new int[s];
                mCachedWidth = 0;
                mCachedHeight = 0;
                for (int i = 0; i < s; i++)
                {
                    mMVG.obtainViewSize(i, mPointerInt1, mPointerInt2);
                    mWidths[i] = mPointerInt1.get();
                    mCachedWidth += mPointerInt1.get();
                    mCachedHeight = Math.max(mCachedHeight, mPointerInt2.get());
                }
                // add the margins
                mCachedWidth += mPaddingInner * (s - 1);
            }
        }
    }

    @Override
    public void clear()
    {
        super.clear();
        // The next cacheSizes discards mWidths and rebuilds them from obtainViewSize.
        mClearWidths = true;
    }

    @Override
    protected String getName()
    {
        return "Modular Layout List Horizontal";
    }

    @Override
    protected void layoutNormal()
    {
        // Nothing is laid out until cacheSizes has built mWidths.
        if (mWidths != null)
        {
            int s = mVG.getChildCount();
            if (s == 0)
            {
                fillList(mLeft, mRight, false);
            } else if (mMVG.isLayoutRequested())
            {
                relayout();
            } else
            {
                removeNonVisibleViews();
                if (mVG.getChildCount() == 0)
                {
                    // all views are invisible -> fill
                    fillList(mLeft, mRight, false);
                } else
                {
                    View firstView = mMVG.getFirstChild();
                    View lastView = mMVG.getLastChild();
                    // In content coordinates, the gap left of the first child ends one spacing
                    // before its left edge and is filled from the preceding item downwards; the
                    // right gap starts one spacing after the last child.
                    fillListLeft(mLeft, firstView.getLeft() - mPaddingLeft - mPaddingInner, firstView.getId() - 1);
                    fillListRight(lastView.getRight() - mPaddingLeft + mPaddingInner, mRight, lastView.getId() + 1);
                }
            }
        }
    }

    @Override
    public int getSpecificItemLeft(int specificItemPosition)
    {
        if (mWidths == null)
        {
            return 0;
        }
        // Sums width plus spacing of every item before the position, e.g. widths 100 and 50 with
        // mPaddingInner 10 give 170 for position 2; positions past the end are clamped to the item
        // count.
        int s = Math.min(specificItemPosition, mWidths.length);
        int result = 0;
        for (int i = 0; i < s; i++)
        {
            result += mWidths[i] + mPaddingInner;
        }
        return result;
    }

    @Override
    protected void onChildSizeChanged(int oldW, int oldH, int w, int h)
    {
        // The total moves by the width delta, e.g. 250 with an item growing from 50 to 70 becomes
        // 270; the cached height only grows.
        mCachedWidth = mCachedWidth - oldW + w;
        mCachedHeight = Math.max(mCachedHeight, h);
    }

    private void removeNonVisibleViews()
    {
        View v = mMVG.getFirstChild();
        // Child edges minus mPaddingLeft are content coordinates, compared against the visible
        // range mLeft..mRight from each end.
        while (v != null && v.getRight() - mPaddingLeft < mLeft)
        {
            if (DEBUG)
            {
                Log.d(getClass(), "MLListHorz: remove left: " + v.getId());
            }
            mMVG.removeChild(v);
            v = mMVG.getFirstChild();
        } // eof while

        v = mMVG.getLastChild();
        while (v != null && v.getLeft() - mPaddingLeft > mRight)
        {
            if (DEBUG)
            {
                Log.d(getClass(), "MLListHorz: remove right: " + v.getId());
            }
            mMVG.removeChild(v);
            v = mMVG.getLastChild();
        } // eof while
    }

    /**
     * Starts at the first item whose end plus spacing passes left and adds children until the
     * running position exceeds right. If left lies beyond all items, no child is added and
     * onLayoutFilled is not called.
     */
    private void fillList(int left, int right, boolean inThread)
    {
        int s = mMVG.getItemCount();
        int pos = 0;
        int i = 0;
        while (i < s)
        {
            // For example, widths 100, 100 with mPaddingInner 10 and left 150: after item 0 pos is
            // 110, after item 1 it is 220 > 150, so i is 1 and pos steps back to 110, its start.
            pos += mWidths[i] + mPaddingInner;
            if (pos > left)
            {
                break;
            }
            i++;
        }
        if (i < s)
        {
            if (DEBUG)
            {
                Log.d(getClass(), "MLListHorz: start");
            }
            pos -= mWidths[i] + mPaddingInner;
            while (i < s)
            {
                View child = mMVG.obtainView(i, mPointerBoolean1, inThread);
                if (DEBUG)
                {
                    Log.d(getClass(), "MLListHorz: fillList: " + i);
                }
                childAddMeasureLayout(child, i, pos, false, mPointerBoolean1.get(), true);
                if (!mLoadingChildrenLazy || ((IDataLazy) child).hasFinishedLoading())
                {
                    if (mWidths[i] != child.getMeasuredWidth())
                    {
                        int cts = mWidths[i];
                        mWidths[i] = child.getMeasuredWidth();
                        onChildSizeChanged(cts, child.getMeasuredHeight(), child.getMeasuredWidth(), child.getMeasuredHeight());
                        if (mIsMovingLeft && mOnChildSizeChangedListener != null)
                        {
                            mOnChildSizeChangedListener.onChildSizeChangedLeft(cts, child.getMeasuredWidth());
                        }
                    }

                }
                // Uses the width just measured, so the next item follows the real size rather than
                // the estimate.
                pos += mWidths[i] + mPaddingInner;
                if (pos > right)
                {
                    break;
                }
                i++;
            }
            if (DEBUG)
            {
                Log.d(getClass(), "MLListHorz: end");
            }
            if (mOnLayoutFilledListener != null)
            {
                mOnLayoutFilledListener.onLayoutFilled();
            }
            return;
        }
    }

    private void fillListRight(int left, int right, int firstViewId)
    {
        int s = mMVG.getItemCount();
        int xRight = left;
        for (int i = firstViewId; i < s && xRight <= right; i++)
        {
            // Clearing the flag keeps later corrections in cacheSizes and fillList from reaching
            // the listener.
            mIsMovingLeft = false;
            View child = mMVG.obtainView(i, mPointerBoolean1, false);
            if (DEBUG)
            {
                Log.d(getClass(), "MLListHorz: add right: " + i);
            }
            childAddMeasureLayout(child, i, xRight, false, mPointerBoolean1.get(), true);
            if (!mLoadingChildrenLazy || ((IDataLazy) child).hasFinishedLoading())
            {
                if (mWidths[i] != child.getMeasuredWidth())
                {
                    int cts = mWidths[i];
                    mWidths[i] = child.getMeasuredWidth();
                    onChildSizeChanged(cts, child.getMeasuredHeight(), child.getMeasuredWidth(), child.getMeasuredHeight());
                }
            }
            xRight += mWidths[i] + mPaddingInner;
        }
    }

    private void fillListLeft(int left, int right, int firstViewId)
    {
        int xRight = right;
        // xRight is item i's right edge and shrinks by that item's possibly corrected width plus
        // spacing until it passes left or item 0 is placed.
        for (int i = firstViewId; i >= 0 && xRight > left; i--)
        {
            mIsMovingLeft = true;
            View child = mMVG.obtainView(i, mPointerBoolean1, false);
            if (DEBUG)
            {
                Log.d(getClass(), "MLListHorz: add left: " + i);
            }
            childAddMeasureLayout(child, i, xRight, true, mPointerBoolean1.get(), true);
            if (!mLoadingChildrenLazy || ((IDataLazy) child).hasFinishedLoading())
            {
                if (mWidths[i] != child.getMeasuredWidth())
                {
                    int cts = mWidths[i];
                    mWidths[i] = child.getMeasuredWidth();
                    onChildSizeChanged(cts, child.getMeasuredHeight(), child.getMeasuredWidth(), child.getMeasuredHeight());
                    if (mIsMovingLeft && mOnChildSizeChangedListener != null)
                    {
                        mOnChildSizeChangedListener.onChildSizeChangedLeft(cts, child.getMeasuredWidth());
                    }
                }
            }
            xRight -= mWidths[i] + mPaddingInner;
        }
    }

    /**
     * Width of the items in [start, end), with spacing between them but not after the last, e.g.
     * 100, 50 and 80 with spacing 10 give 250. Returns -1 before mWidths is built and
     * -mPaddingInner for an empty range.
     */
    public int getCachedWidthOfChildren(int startIndexInclusive, int endIndexExclusive)
    {
        if (mWidths == null)
        {
            return -1;
        }

        int res = 0;
        for (int i = startIndexInclusive; i < endIndexExclusive; i++)
        {
            res += mWidths[i] + mPaddingInner;
        }
        return res - mPaddingInner;
    }

    @Override
    public void setLoadingChildrenLazy(boolean loadChildrenLazy)
    {
        mLoadingChildrenLazy = loadChildrenLazy;
    }

    public void setOnChildSizeChangedListener(OnChildSizeChangedListener l)
    {
        mOnChildSizeChangedListener = l;
    }

}
