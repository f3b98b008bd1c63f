/*
 * Lays out the items of a ModularViewGroup in one row of equal slots mChildWidth wide, separated
 * by mPaddingInner, so each slot position follows from the item index alone and no per-item widths
 * are cached. setChildSize must give a slot pitch (width plus spacing) that is not zero before
 * layout, because fillList divides by it. cacheSizes estimates the row size from the item count.
 * layoutNormal removes children whose slots left mLeft..mRight and fills the gaps beside the rest,
 * centring each child in its slot.
 */
package de.brilaro.android.core.ui.mvw.modlay;

import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.mvw.ModularViewGroup;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.RefBoolean;

public class MLListHorzFixedSize extends MLList
{
    private static final boolean DEBUG = false;

    // helper
    private RefBoolean mPointerBoolean1 = new RefBoolean();

    // data
    private int mChildWidth;
    /**
     * Set by setChildSize; the width is the slot pitch base and measure limit, and the height
     * becomes mCachedHeight.
     */
    private int mChildHeight;

    public MLListHorzFixedSize(ModularViewGroup mvg)
    {
        super(mvg);
    }

    public void setChildSize(int width, int height)
    {
        mChildWidth = width;
        mChildHeight = height;
    }

    @Override
    protected int[] getSupportedGravityModes()
    {
        return new int[]{Gravity.FILL, Gravity.FILL_VERTICAL, Gravity.CENTER, Gravity.CENTER_VERTICAL, Gravity.TOP,
                Gravity.BOTTOM};
    }

    /**
     * Width is exactly the slot width for MATCH_PARENT or horizontal fill gravity, otherwise at
     * most it, or unbounded below 1; height follows the same rule against mHeight.
     */
    @Override
    public void childMeasure(View child, MLListLayoutParams llp)
    {
        int widthSpec;
        int heightSpec;
        if (llp.width == ViewGroup.LayoutParams.MATCH_PARENT
                || mGravity == Gravity.FILL
                || mGravity == Gravity.FILL_HORIZONTAL)
        {
            widthSpec = MeasureSpec.makeMeasureSpec(mChildWidth, MeasureSpec.EXACTLY);
        } else
        {
            widthSpec = MeasureSpec.makeMeasureSpec(mChildWidth, mChildWidth < 1 ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST);
        }
        if (llp.height == ViewGroup.LayoutParams.MATCH_PARENT
                || mGravity == Gravity.FILL
                || mGravity == Gravity.FILL_VERTICAL)
        {
            heightSpec = MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY);
        } else
        {
            heightSpec = MeasureSpec.makeMeasureSpec(mHeight, mHeight >= 1 ? MeasureSpec.AT_MOST : MeasureSpec.UNSPECIFIED);
        }
        child.measure(widthSpec, heightSpec);
    }


    private void childAddMeasureLayout(View child,
                                       int position,
                                       int left,
                                       boolean leftOfLeft,
                                       boolean viewWasRecycled,
                                       boolean forceMeasure)
    {
        boolean needToMeasure = forceMeasure || child.isLayoutRequested();
        MLListLayoutParams llp = getLayoutParams(child);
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

        int childWidth;
        int childHeight;
        int childTop = 0;

        // There is no fill branch here: vertical fill relies on childMeasure having measured the
        // child at exactly mHeight.
        childHeight = child.getMeasuredHeight();
        switch (mGravity & Gravity.VERTICAL_GRAVITY_MASK)
        {
            case Gravity.CENTER_VERTICAL:
                childTop = mHeight / 2 - child.getMeasuredHeight() / 2;
                break;
            case Gravity.BOTTOM:
                childTop = mHeight - child.getMeasuredHeight();
                break;
            // Gravity.TOP keeps childTop at 0
        }
        childWidth = child.getMeasuredWidth();
        childTop += mPaddingTop;
        if (leftOfLeft)
        {
            // Centres the child in its slot. With a 100-wide slot, a 60-wide child and
            // mPaddingLeft 0, the right path turns left 220 into 240, giving 240..300 in slot
            // 220..320; on the left path left is the slot's right edge, so 320 becomes 300, again
            // 240..300.
            left = left + mPaddingLeft + childWidth / 2 - mChildWidth / 2;
            child.layout(left - childWidth - llp.rightMargin, childTop, left - llp.rightMargin, childTop
                    + childHeight);
        } else
        {
            left = left + mPaddingLeft - childWidth / 2 + mChildWidth / 2;
            child.layout(left + llp.leftMargin, childTop, left + childWidth + llp.leftMargin, childTop
                    + childHeight);
        }
        mMVG.restoreState(child);
        if (mOnAddViewListener != null)
        {
            mOnAddViewListener.onAddView(child);
        }
    }

    @Override
    protected void cacheSizes(int w, int h)
    {
        if (mMVG.isLayoutRequested())
        {
            int s = mVG.getChildCount();
            // With mHeight at -1, remeasured children that don't fill vertically get an unbounded
            // height.
            mHeight = -1;
            for (int i = 0; i < s; i++)
            {
                View child = mVG.getChildAt(i);
                if (child.isLayoutRequested())
                {
                    childMeasure(child, getLayoutParams(child));
                }
            }
        }
        // an estimation
        int s = mMVG.getItemCount();
        // Estimated from the item count alone, e.g. 5 items of 100 with spacing 10 give 540; w and
        // h are not used.
        mCachedWidth = (mChildWidth + mPaddingInner) * s - mPaddingInner;
        mCachedHeight = mChildHeight;
    }

    @Override
    protected String getName()
    {
        return "Modular Layout List Horizontal Fixed Size";
    }

    @Override
    protected void layoutNormal()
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
                // Slot id-1 ends at id·(mChildWidth+mPaddingInner) − mPaddingInner, the right edge
                // the left fill starts from; the right fill starts at the slot after the last
                // child.
                fillListLeft(mLeft, firstView.getId() * (mChildWidth + mPaddingInner) - mPaddingInner,
                        firstView.getId() - 1);
                int fillRight = lastView.getId() * (mChildWidth + mPaddingInner) + mChildWidth + mPaddingInner;
                fillListRight(fillRight, mRight, lastView.getId() + 1);
            }
        }
    }

    private void removeNonVisibleViews()
    {
        View v = mMVG.getFirstChild();
        // Item id's slot spans id·pitch to id·pitch + mChildWidth in content coordinates; children
        // whose slot ends before mLeft or starts after mRight are removed from either end.
        while (v != null && v.getId() * (mChildWidth + mPaddingInner) + mChildWidth < mLeft)
        {
            mMVG.removeChild(v);
            v = mMVG.getFirstChild();
        }
        v = mMVG.getLastChild();
        while (v != null && v.getId() * (mChildWidth + mPaddingInner) > mRight)
        {
            mMVG.removeChild(v);
            v = mMVG.getLastChild();
        }
    }

    private void fillList(int left, int right, boolean inThread)
    {
        int s = mMVG.getItemCount();
        // For example, left 450, padding 0, width 100 and spacing 10 give 460 / 110 − 1 = 3 and x
        // 330. If the index is past the item count, nothing is added and onLayoutFilled is not
        // called.
        int pos = (mPaddingLeft + left + mPaddingInner) / (mChildWidth + mPaddingInner) - 1;
        if (pos < 0)
        {
            pos = 0;
        }
        int x = pos * (mChildWidth + mPaddingInner);
        int i = pos;
        if (i < s)
        {
            while (i < s)
            {
                View child = mMVG.obtainView(i, mPointerBoolean1, inThread);
                childAddMeasureLayout(child, i, x, false, mPointerBoolean1.get(), true);
                x += mChildWidth + mPaddingInner;
                if (x > right)
                {
                    break;
                }
                i++;
            }
            if (mOnLayoutFilledListener != null)
            {
                mOnLayoutFilledListener.onLayoutFilled();
            }
        }
    }

    private void fillListRight(int left, int right, int firstViewId)
    {
        int s = mMVG.getItemCount();
        int xRight = left;
        for (int i = firstViewId; i < s && xRight <= right; i++)
        {
            View child = mMVG.obtainView(i, mPointerBoolean1, false);
            childAddMeasureLayout(child, i, xRight, false, mPointerBoolean1.get(), true);
            // Each step advances exactly one slot pitch, so measured sizes never shift later
            // positions.
            xRight += mChildWidth + mPaddingInner;
        }
    }

    private void fillListLeft(int left, int right, int firstViewId)
    {
        int xRight = right;
        for (int i = firstViewId; i >= 0 && xRight > left; i--)
        {
            View child = mMVG.obtainView(i, mPointerBoolean1, false);
            childAddMeasureLayout(child, i, xRight, true, mPointerBoolean1.get(), true);
            xRight -= mChildWidth + mPaddingInner;
        }
    }

    /**
     * The flag is ignored here, since positions never depend on measured widths.
     */
    @Override
    public void setLoadingChildrenLazy(boolean loadChildrenLazy)
    {
    }

    @Override
    public int getSpecificItemLeft(int specificItemPosition)
    {
        throw new NotYetImplementedException();
    }


    public int getChildWidth()
    {
        return mChildWidth;
    }

}
