package de.brilaro.android.core.ui.mvw;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import de.brilaro.android.core.ui.UtilsView;
import de.brilaro.android.core.ui.model.IAdapterViewSize;
import de.brilaro.android.core.ui.mvw.model.MVDataSetObserver;
import de.brilaro.android.core.ui.mvw.modlay.ModularLayout;
import de.brilaro.android.core.ui.mvw.modstate.ModularChildrenStateHandler;
import de.brilaro.core.lang.RefBoolean;
import de.brilaro.core.lang.RefInt;
import de.brilaro.core.log.Log;

import java.util.ArrayList;

/**
 * Base class for ModularView-Widgets. The views provided by the adapter are placed by a ModularLayout and cached
 * through a ModularRecycleBin.
 */
public abstract class MVBasic extends ViewGroup implements ModularViewGroup, ModularRecycleBin.IRecycler
{
    /**
     * Current adapter
     */
    private Adapter mAdapter;

    /**
     * to avoid to many isinstanceof
     *
     */
    private boolean mAdapterHasSize;

    /**
     * observer on dataset
     */
    private AdapterDataSetObserver mDataObserver;

    /**
     * Created by the subclass through createLayoutStart during construction. Sizing, padding,
     * gravity and layout calls are forwarded to it.
     */
    private ModularLayout<ModularLayoutParams> mLayoutCurrent;

    /**
     * Zero makes onLayout skip dispatchLayout. clear resets it to 0, so callers read the adapter
     * count again after clearing.
     */
    private int mItemCount; // since the current layout algorithm is more like an immutable way this value contains the current
    // itemcount

    // responsible for many cache optimizations (like recycling)
    private ModularRecycleBin mRecycleBin;

    // handlers which restore the state of children and receive the touch events
    private ArrayList<ModularChildrenStateHandler> mChildrenStateHandler;

    // the listener will be informed on new layout call
    private OnLayoutListener mOnLayoutListener;

    // there a number of events which cause to request a layout call like requestLayout(); but because of internal
    // invocations the layout will be performed through dispatchlayout() exclusively, but if a layout is in
    // progress the layout will cause a chain of subsequent layout calls as side effect. That's why we
    // break an endless loop by blocking all following layout calls in this case
    private boolean mBlockLayoutRequests = false;

    // reused when measuring views in obtainViewSize
    private RefBoolean mPointerBoolean = new RefBoolean();

    private OnClearListener mOnClearListener;

    private OnNewAdapterListener mOnNewAdapterListener;

    // user defined minimum values
    private int mMinimumHeight = 0;
    private int mMinimumWidth = 0;

    /**
     * Posted rather than called directly, so the request runs after the current measure and layout
     * pass, when mBlockLayoutRequests no longer drops it.
     */
    private Runnable mPostRequestLayout = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    public MVBasic(Context context) {
        super(context);
        init();

    }

    private void init() {
        mChildrenStateHandler = new ArrayList<ModularChildrenStateHandler>();
        // Runs inside the superclass constructor, before subclass field initializers. Subclasses
        // store their layout in createLayoutStart, so those fields must keep no initializer or
        // they would be reset to null.
        mLayoutCurrent = createLayoutStart();
        mRecycleBin = new ModularRecycleBin(this);

    }

    @Override
    public ViewGroup getViewGroup() {
        return this;
    }

    @Override
    public void setViewRect(int left, int top, int right, int bottom, float zOffset) {
        mLayoutCurrent.setViewRect(left, top, right, bottom, zOffset);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // With no items there is nothing to place; only redraw so the old content disappears.
        if (mItemCount < 1) {
            invalidate();
            return;
        }
        dispatchLayout();
    }

    @Override
    public void requestLayout() {
        // Dropped while dispatchLayout runs, so listener or layout code that asks for a layout
        // cannot start a nested pass.
        if (mBlockLayoutRequests == false) {
            super.requestLayout();
        }
    }

    @Override
    public void setAdapter(Adapter newAdapter) {
        // Setting the same adapter again does nothing; data changes arrive through the dataset
        // observer instead.
        if (mAdapter != newAdapter) {
            UtilsView.closeOpenIME(getContext(), this);

            if (mDataObserver == null) mDataObserver = new AdapterDataSetObserver();
            // One observer instance is moved from the old adapter to the new one.
            if (mAdapter != null) mAdapter.unregisterDataSetObserver(mDataObserver);

            // The caches go too, because the scrap views belong to the old adapter's view types.
            // The listener runs while mAdapter still holds the old adapter.
            clear(true, true);
            if (mOnNewAdapterListener != null)
                mOnNewAdapterListener.onNewAdapter(mAdapter, newAdapter);

            mAdapter = newAdapter;
            mAdapterHasSize = newAdapter instanceof IAdapterViewSize;
            if (mAdapter != null) {
                mItemCount = newAdapter.getCount();
                mAdapter.registerDataSetObserver(mDataObserver);
                // The bin must know the type count before obtainView asks it for scrap views.
                mRecycleBin.setViewTypeCount(newAdapter.getViewTypeCount());
            } else {
                mItemCount = 0;
            }

            post(mPostRequestLayout);
        }
    }

    public void setOnNewAdapterListener(OnNewAdapterListener onNewAdapterListener) {
        mOnNewAdapterListener = onNewAdapterListener;
    }

    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    /**
     * clear all views, recycling all possibilities
     */
    private void clear(boolean removeCaches, boolean asynchron) {
        mItemCount = 0;
        // removeCaches drops the bin and every view. Otherwise the children go to the scrap heap,
        // and asynchron also clears the bin ids, so no scrap view matches a position as fully
        // recycled in obtainView. The second branch needs a non-null adapter.
        if (removeCaches) {
            mRecycleBin.clear();
            removeAllViewsInLayout();
        } else {
            removeAllChildren();
            if (asynchron) {
                mRecycleBin.clearIds();
            }
        }
        clearDisappearingChildren();
        mLayoutCurrent.clear();
        if (mOnClearListener != null) mOnClearListener.onClear();
    }

    public void setOnClearListener(OnClearListener onClearListener) {
        mOnClearListener = onClearListener;
    }

    private void dispatchLayout() {
        boolean callingRecursive = mBlockLayoutRequests;
        // Skips nested calls and views measured at 5 px height or less.
        if (callingRecursive || getMeasuredHeight() <= 5) { // smaller then 5 is bad, definitely
            Log.d(getClass(), "______________got blocked ___________");
            return;
        }
        // Held during the listener and the layout so that requestLayout calls made by them are
        // dropped.
        mBlockLayoutRequests = true;
        try {

            if (mOnLayoutListener != null) mOnLayoutListener.onLayout();

            mLayoutCurrent.layout();
        } finally {
            if (callingRecursive == false) {
                mBlockLayoutRequests = false;
            }
        }
    }

    private static final boolean DEBUG_OBTAIN_VIEW = false;

    @Override
    public View obtainView(int position, RefBoolean viewRecycled, boolean isPreAttached) {
        // Negative positions are treated as 0.
        position = Math.max(position, 0); // just in case of errors
        View rt;
        viewRecycled.set(false);

        View scrapView = mRecycleBin.getScrapView(position);

        if (scrapView != null) {

            // The id holds the position the view was last bound to, so a match means its content
            // is still valid and the adapter is not asked again.
            if (scrapView.getId() == position) // same id, fully recycled
            {
                viewRecycled.set(true);

                scrapView.onFinishTemporaryDetach();
                rt = scrapView;
            } else {
                if (DEBUG_OBTAIN_VIEW)
                    Log.d(getClass(), "_____________detach, but not reuse(1)");
                // The ids differ, so the adapter either rebinds the scrap view or returns a
                // different one.
                rt = mAdapter.getView(position, scrapView, this); // so it will be at least a valid view all the time and ignore layout params
                if (rt != scrapView) {
                    if (DEBUG_OBTAIN_VIEW)
                        Log.d(getClass(), "_____________readd, because not return, equal instnace");

                    // The unused scrap view goes back to the bin.
                    mRecycleBin.addScrapView(scrapView);
                } else {
                    if (DEBUG_OBTAIN_VIEW)
                        Log.d(getClass(), "_____________recycle, detach");
                    viewRecycled.set(true);
                    rt.onFinishTemporaryDetach();
                }
            }

        } else {
            rt = mAdapter.getView(position, null, this);
            if (rt == null) {
                throw new IllegalStateException("The ListView needs a new View for the position " + position
                        + ", but the adapter returns null. [in ListView(" + getId() + ", " + getClass() + ") with Adapter("
                        + mAdapter.getClass() + ")]");
            }
            // Layout params of another type are replaced; null params are left as they are.
            if (rt.getLayoutParams() != null) {
                if (!(rt.getLayoutParams() instanceof ModularLayoutParams)) {
                    rt.setLayoutParams(createLayoutParams());
                }
            }
        }

        // Tags the view with its position; addViewInLayout and the scrap id match depend on this.
        rt.setId(position);
        return rt;
    }

    protected final ModularLayoutParams createLayoutParams() {
        return mLayoutCurrent.createLayoutParams();
    }

    private final ModularLayoutParams getLayoutParams(View child) {
        return mLayoutCurrent.getLayoutParams(child);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mAdapter == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int wMode = MeasureSpec.getMode(widthMeasureSpec);
            int hMode = MeasureSpec.getMode(heightMeasureSpec);

            // these are the constraints given by the parent
            int wMax = MeasureSpec.getSize(widthMeasureSpec);
            int hMax = MeasureSpec.getSize(heightMeasureSpec);

            // The layout measures first so its measured size is current. EXACTLY takes the parent
            // size, AT_MOST caps the larger of content and minimum at the parent size, and
            // UNSPECIFIED takes that larger value alone. Example: AT_MOST 400, content 300,
            // minimum 350 gives 350.
            mLayoutCurrent.measure(widthMeasureSpec, heightMeasureSpec);

            int w;
            int h;
            if (wMode == MeasureSpec.EXACTLY) {
                // we choose to match the parent: wMax
                w = wMax;
            } else if (wMode == MeasureSpec.AT_MOST) // parent has an issue to deal with
            {
                w = Math.min(wMax, Math.max(mLayoutCurrent.getMeasuredWidth(), mMinimumWidth));
            } else {
                // so we are very free...
                w = Math.max(mLayoutCurrent.getMeasuredWidth(), mMinimumWidth);
            }

            if (hMode == MeasureSpec.EXACTLY) {
                h = hMax;
            } else if (hMode == MeasureSpec.AT_MOST) {
                h = Math.min(hMax, Math.max(mLayoutCurrent.getMeasuredHeight(), mMinimumHeight));
            } else {
                h = Math.max(mLayoutCurrent.getMeasuredHeight(), mMinimumHeight);
            }

            setMeasuredDimension(w, h);

        }
    }

    abstract protected ModularLayout<ModularLayoutParams> createLayoutStart();

    /**
     * Forwards the padding to the current layout as well.
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        mLayoutCurrent.setPadding(left, top, right, bottom);
        super.setPadding(left, top, right, bottom);
    }

    @Override
    public void obtainViewSize(int position, RefInt width, RefInt height) {
        position = Math.max(position, 0); // just in case of errors
        View rt;

        // An IAdapterViewSize adapter supplies a view just for measuring; otherwise a full view is
        // obtained and its recycled flag is discarded.
        if (mAdapterHasSize) {
            rt = ((IAdapterViewSize) mAdapter).getSize(position, mRecycleBin.getScrapView(position), this);
        } else {
            rt = obtainView(position, mPointerBoolean, false);
        }
        ModularLayoutParams lp = getLayoutParams(rt);
        lp.viewType = mAdapter.getItemViewType(position);
        // The view goes straight back to scrap, since only its measured size is needed.
        if (mRecycleBin.shouldRecycleViewType(lp.viewType)) {
            mRecycleBin.addScrapView(rt);
        }

        // Forces a fresh measure even if the view was measured earlier for another position.
        rt.forceLayout();
        mLayoutCurrent.childMeasure(rt, lp);
        width.set(rt.getMeasuredWidth());
        height.set(rt.getMeasuredHeight());
    }

    @Override
    public boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
        // params must be ModularLayoutParams, and the child id must already be its adapter
        // position, as set in obtainView.
        ModularLayoutParams dataParams = (ModularLayoutParams) params;
        dataParams.viewType = mAdapter.getItemViewType(child.getId());
        return super.addViewInLayout(child, index, params, preventRequestLayout);
    }

    @Override
    public void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
        super.attachViewToParent(child, index, params);
    }

    @Override
    public void cleanupLayoutState(View child) {
        super.cleanupLayoutState(child);
    }

    @Override
    public void RB_onMovedToScrapHeap(View view) {
    }

    @Override
    public void RB_removeDetachedView(View view) {
        view.clearAnimation();
        // Views of non-recycled types are removed fully; recyclable ones are already detached and
        // are only finished here.
        if (mRecycleBin.shouldRecycleView(view) == false) {
            removeViewInLayout(view);
        } else {
            removeDetachedView(view, false);

        }
    }

    @Override
    public int RB_getItemViewType(int position) {
        return mAdapter.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return mItemCount;
    }

    // ---- some methods to navigate in the workspace
    @Override
    public View getFirstChild() { // NOT the first view index in the collection but the very very first child view
        // Children are stored in reverse, so the last index holds the first item and index 0 the
        // last. An empty group gives null.
        return getChildAt(getChildCount() - 1);
    }

    @Override
    public View getMidChild()
    {
        // Integer midpoint: 5 children give index 2.
        return getChildAt((getChildCount()) / 2);
    }

    @Override
    public View getLastChild() {
        return getChildAt(0);
    }

    @Override
    public void removeChild(View view) {
        // A null view is ignored.
        if (view != null) {
            boolean storeScrap = mRecycleBin.shouldRecycleView(view);
            if (storeScrap) {
                // detach instead of remove view if the adapter uses the RecycleBin, so the view can be reused
                detachViewFromParent(view);

                mRecycleBin.addScrapView(view);
            } else {
                removeViewInLayout(view);
            }
        }
    }

    @Override
    public void removeAllChildren()
    {

        // With a single view type all children share one type, so they are scrapped in one loop
        // and detached together. Needs a non-null adapter.
        if (mAdapter.getViewTypeCount() == 1) {
            View currentView;
            int childCount = getChildCount();
            if (mRecycleBin.shouldRecycleViewType(0)) {
                for (int i = 0; i < childCount; i++) {
                    currentView = this.getChildAt(i);
                    mRecycleBin.addScrapView(currentView);
                }
                detachAllViewsFromParent();
            }
            else {
                removeAllViews();
            }

        } else // makes more trouble because for every view it traverse the whole list
        {
            // Always takes index 0 until the group is empty, because each removal shifts the
            // remaining children.
            while (getChildCount() > 0) {
                removeChild(getChildAt(0));
            }
        }
    }

    /**
     * Returns whether a layout is still requested for this view.
     */
    @Override
    public boolean isLayoutRequested() {
        return super.isLayoutRequested();
    }

    @Override
    public void onLayoutSizeChanged() {
        // requesting the layout directly may be ignored during the current measure-layout process, so the
        // layout is requested later on (when returning to the event loop)
        post(mPostRequestLayout);
    }

    @Override
    public void setGravity(int gravity) {
        mLayoutCurrent.setGravity(gravity);
        // Ignored when called during dispatchLayout.
        requestLayout();

    }

    @Override
    public void addChildrenStateHandler(ModularChildrenStateHandler handler) {
        mChildrenStateHandler.add(handler);
    }

    @Override
    public boolean removeChildrenStateHandler(ModularChildrenStateHandler handler) {
        return mChildrenStateHandler.remove(handler);
    }

    @Override
    public void clearChildrenStateHandler() {
        mChildrenStateHandler.clear();
    }

    @Override
    public void restoreState(View layerView) {
        for (ModularChildrenStateHandler sh : mChildrenStateHandler) {
            sh.restoreState(layerView);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When disabled, the state handlers never see the event.
        if (!isEnabled()) return false;

        // Every handler gets each event; their results do not affect the return value.
        for (ModularChildrenStateHandler stateHandler : mChildrenStateHandler) {
            stateHandler.onTouchEvent(event);
        }
        return super.onTouchEvent(event);

    }

    private class AdapterDataSetObserver extends MVDataSetObserver {
        @Override
        public void onChanged() {
            MVBasic.this.onDatasetChanged();
        }

        @Override
        public void onInvalidated() {
            MVBasic.this.onDatasetInvalidated();
        }

        @Override
        public void onAdded() {
            MVBasic.this.onDatasetAdded();
        }
    }

    /**
     * clear everything including the recycle bins
     */
    protected void onDatasetChanged() {
        clear(true, true);
        if (mAdapter != null) {
            // Read after clear, which reset the count to 0.
            mItemCount = mAdapter.getCount();
        } else {
            mItemCount = 0;
        }
        requestLayout();
        invalidate();
    }

    /**
     * keeps the recycle bins but discards the recycled ids
     */
    protected void onDatasetInvalidated() {
        clear(false, true);
        if (mAdapter != null) {
            mItemCount = mAdapter.getCount();
        } else {
            mItemCount = 0;
        }
        requestLayout();
        invalidate();
    }

    /**
     * keeps the recycle bins and the recycled ids
     */
    protected void onDatasetAdded() {
        clear(false, false);

        if (mAdapter != null) {
            mItemCount = mAdapter.getCount();
        } else {
            mItemCount = 0;
        }
        requestLayout();
        invalidate();
    }

    @Override
    public ModularLayout<ModularLayoutParams> getLayoutCurrent() {
        return mLayoutCurrent;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!isEnabled()) return false;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void setMinimumHeight(int minHeight) {
        // Kept here because onMeasure applies the minimum only in AT_MOST and UNSPECIFIED modes.
        mMinimumHeight = minHeight;
        super.setMinimumHeight(minHeight);
    }

    @Override
    public void setMinimumWidth(int minWidth) {
        mMinimumWidth = minWidth;
        super.setMinimumWidth(minWidth);
    }

    /**
     * Sets the padding between the children.
     *
     * @param padding
     */
    public abstract void setPaddingBetweenChildren(int padding);

    public abstract int getPaddingBetweenChildren();

    public static interface OnLayoutListener {
        public void onLayout();
    }

    public void setOnLayoutListener(OnLayoutListener onLayoutListener) {
        mOnLayoutListener = onLayoutListener;
    }

    public static interface OnClearListener {
        void onClear();
    }

    public static interface OnNewAdapterListener {
        void onNewAdapter(Adapter oldAdapter, Adapter newAdapter);

    }
}
