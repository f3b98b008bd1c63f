/*
 * A horizontal scroll view hosts an MVGridHorzFixedSize grid inside a private ViewCenter wrapper
 * that centers the grid vertically. Size and scroll changes push the visible rectangle into the
 * grid through setViewRect. Each touch goes to a gesture handler and an optional touch listener,
 * and is also passed, in grid coordinates, to the grid's view group; a vertical move past the drag
 * distance hands the gesture to a drag-start listener and cancels scrolling. Child state handlers
 * are created lazily, and the selected, clicked, double-clicked and long-pressed handlers are
 * built on the pressed handler, so that one is enabled first. Clearing the grid resets the
 * handlers, and a grid layout pass applies any scroll queued by scrollToNextOnLayout.
 */
package de.brilaro.android.core.ui.mvw.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDDragStartable;
import de.brilaro.android.core.ui.dnd.DnDOnDragStartListener;
import de.brilaro.android.core.ui.mvw.MGestureEventHandler;
import de.brilaro.android.core.ui.mvw.MVBasic;
import de.brilaro.android.core.ui.mvw.MVGridHorzFixedSize;
import de.brilaro.android.core.ui.mvw.ModularViewGroup;
import de.brilaro.android.core.ui.mvw.modlay.MLGridHorzFixedSize;
import de.brilaro.android.core.ui.mvw.modlay.ModularLayout;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHDoubleClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHLongPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHSelected;

public class MVW_GridHorzFixedSize extends HorizontalScrollView implements MVW_BasicScrollList, DnDDragStartable {
    /**
     * Pending scroll target, or null if there is none; the grid's layout listener applies it and
     * then clears it.
     */
    private Point mScrollToInLayout;
    private MVGridHorzFixedSize mMVG;
    private MGestureEventHandler mGestureEventHandler;
    /**
     * Vertical distance in pixels a finger must move from its down point before shouldStartDrag
     * reports a drag; it starts at 80 dip.
     */
    private int mDragDistance;
    /**
     * Each handler stays null until a setChildren call or a view or position getter creates it.
     */
    private MCSHPressed mPressedHandler = null;
    private MCSHSelected mSelectedHandler = null;
    private MCSHClicked mClickedHandler = null;
    private MCSHDoubleClicked mDoubleClickedHandler = null;
    private MCSHLongPressed mLongPressedHandler = null;
    private DnDOnDragStartListener mDragStartListener;
    /**
     * Set when a drag starts and reset on up or cancel; while it is set, events skip both the grid
     * and the scroll view.
     */
    private boolean mIsDragging = false;
    private float mTouchDownX;
    /**
     * Recorded on ACTION_DOWN; shouldStartDrag measures movement against this Y.
     */
    private float mTouchDownY;
    private Drawable mFixedBackground;

    public MVW_GridHorzFixedSize(Context context) {
        super(context);
        init();
    }

    public MVW_GridHorzFixedSize(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MVW_GridHorzFixedSize(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The grid's view group, wrapped in ViewCenter, becomes the scroll view's single direct child,
     * the only child a HorizontalScrollView accepts.
     */
    private final void init() {
        mDragDistance = UIProperties.dipToPix(80f);
        mGestureEventHandler = new MGestureEventHandler(getContext());
        mMVG = new MVGridHorzFixedSize(getContext());
        addView(new ViewCenter(mMVG.getViewGroup()));

        mMVG.setOnClearListener(new MVBasic.OnClearListener() {
            @Override
            public void onClear() {
                // After the grid clears, stale pressed or selected references to old child views
                // are dropped.
                clearStateHandler();
            }
        });

        mMVG.setOnLayoutListener(new MVBasic.OnLayoutListener() {
            @Override
            public void onLayout() {
                // Applies the pending scroll only after layout, because scrolling to an item
                // earlier would use outdated positions.
                if (mScrollToInLayout != null) {
                    scrollTo(mScrollToInLayout.x, mScrollToInLayout.y);
                    mScrollToInLayout = null;
                }
            }
        });


    }

    public void setDesiredSize(int columnWidth, int rowHeight) {
        mMVG.setDesiredSize(columnWidth, rowHeight);
    }

    public void setDesiredRowsCountAndColumnWidth(int rowsCount, int columnWidth) {
        mMVG.setDesiredRowsCountAndColumnWidth(rowsCount, columnWidth);
    }

    public void setDesiredRowsCountAndAspectRatio(int rowsCount, float aspectRatio) {
        mMVG.setDesiredRowsCountAndAspectRatio(rowsCount, aspectRatio);
    }

    public void setDesiredRowHeightAndAspectRatio(int rowHeight, float aspectRatio) {
        mMVG.setDesiredRowHeightAndAspectRatio(rowHeight, aspectRatio);
    }

    public void setLayoutParams(FrameLayout.LayoutParams params) {
        // The same params go to the grid and to this view, so both get the same size rules.
        mMVG.setLayoutParams(params);
        super.setLayoutParams(params);
    }

    @Override
    public void setPaddingBetweenChildreen(int padding) {
        mMVG.setPaddingBetweenChildren(padding);
    }

    @Override
    public int getPaddingBetweenChildren() {
        return mMVG.getPaddingBetweenChildren();
    }

    @Override
    public ModularViewGroup getModview() {
        return mMVG;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The viewport is given in content coordinates at scale 1; for example, scrollX 300 and
        // width 600 give the rectangle 300 to 900.
        int l = getScrollX();
        int t = getScrollY();
        mMVG.setViewRect(l, t, l + w, t + h, 1f);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Skips the update when neither offset changed.
        if (l != oldl || t != oldt)
            mMVG.setViewRect(l, t, l + getWidth(), t + getHeight(), 1f);
    }

    @Override
    public void setGravity(int gravity) {
        mMVG.setGravity(gravity);
    }

    @Override
    public void setEnabled(boolean enabled) {
        mMVG.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false leaves a disabled or hidden view's events unconsumed.
        if (!isEnabled() || getVisibility() != VISIBLE)
            return false;

        // The gesture handler sees every event, including those during a drag, so its state
        // handlers keep a consistent gesture sequence.
        mGestureEventHandler.onTouchEvent(ev);
        if (mOnTouchListener != null)
            mOnTouchListener.onTouch(this, ev);

        int action = ev.getAction();
        // Up and cancel are checked first so a drag always ends; after that a running drag
        // swallows events, and only then are down, drag start and move considered.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mIsDragging = false;
            float x = ev.getX();
            float y = ev.getY();
            // Converts to the grid's coordinates by adding the scroll offset and subtracting the
            // grid's position in ViewCenter; x 50, scrollX 400 and left 0 give 450, and y 100 with
            // grid top 40 gives 60.
            ev.setLocation(getScrollX() + x - mMVG.getViewGroup().getLeft(), getScrollY() + y - mMVG.getViewGroup().getTop());
            mMVG.getViewGroup().dispatchTouchEvent(ev);
            // The original location is restored because the same event object goes on to
            // super.onTouchEvent below.
            ev.setLocation(x, y);
        } else if (mIsDragging) {
            // a running drag takes all further events
        } else if (action == MotionEvent.ACTION_DOWN) {
            mTouchDownX = ev.getX();
            mTouchDownY = ev.getY();
            // Hook for subclasses; the base does nothing.
            onTouchDown(ev);
        } else if (shouldStartDrag(ev)) {
            if (!mIsDragging) {
                if (mDragStartListener != null) {
                    // Without a registered listener the scroll view still cancels and enters the
                    // dragging state, but nothing is started.
                    mDragStartListener.startAsDrag(ev);
                }
                // The scroll view receives a cancel so it ends its own gesture before the drag
                // takes over; the event keeps the cancel action afterwards.
                ev.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(ev);
            }
            mIsDragging = true;
        } else if (action == MotionEvent.ACTION_MOVE) {
            float x = ev.getX();
            float y = ev.getY();

            ev.setLocation(getScrollX() + x - mMVG.getViewGroup().getLeft(), getScrollY() + y - mMVG.getViewGroup().getTop());
            mMVG.getViewGroup().dispatchTouchEvent(ev);
            ev.setLocation(x, y);
        }

        // During a drag the scroll view gets no events, so it cannot scroll under the dragged
        // item.
        if (!mIsDragging) {
            super.onTouchEvent(ev);
        }

        // Always consumes the event while enabled and visible, so the rest of the gesture keeps
        // arriving here.
        return true;
    }

    /**
     * If true, a down event intercepted by the scroll view is still passed on to the modview.
     */
    private boolean mDispatchTochDownEventsWhileIntercepting = true;


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = super.onInterceptTouchEvent(ev);

        // When the scroll view claims the gesture at its down event, the grid would otherwise miss
        // the down; it gets a copy in its own coordinates.
        if (mDispatchTochDownEventsWhileIntercepting && intercept && ev.getAction() == MotionEvent.ACTION_DOWN) {


            float x = ev.getX();
            float y = ev.getY();

            ev.setLocation(getScrollX() + x - mMVG.getViewGroup().getLeft(), getScrollY() + y - mMVG.getViewGroup().getTop());
            mMVG.getViewGroup().dispatchTouchEvent(ev);
            ev.setLocation(x, y);
        }

        return intercept;
    }


    @Override
    public void setChildrenPressable(boolean pressable) {

        // Enabling twice keeps the existing handler; disabling removes it from the grid and from
        // gesture dispatch and drops the reference.
        if (pressable) {
            if (mPressedHandler == null) {
                mPressedHandler = new MCSHPressed(mMVG);
                mMVG.addChildrenStateHandler(mPressedHandler);
                mGestureEventHandler.registerGestureListener(mPressedHandler);
            }
        } else {
            mMVG.removeChildrenStateHandler(mPressedHandler);
            mGestureEventHandler.unregisterGestureListener(mPressedHandler);
            mPressedHandler = null;
        }
    }

    @Override
    public void setChildrenSelectable(boolean selectable) {
        // The selected handler is built on the pressed handler, so the pressed handler is created
        // first; the same holds for clicked, double-clicked and long-pressed.
        if (mPressedHandler == null)
            setChildrenPressable(true);

        if (selectable) {
            if (mSelectedHandler == null) {
                mSelectedHandler = new MCSHSelected(mMVG, mPressedHandler);
                mMVG.addChildrenStateHandler(mSelectedHandler);
                mGestureEventHandler.registerGestureListener(mSelectedHandler);
            }
        } else {
            mMVG.removeChildrenStateHandler(mSelectedHandler);
            mGestureEventHandler.unregisterGestureListener(mSelectedHandler);
            mSelectedHandler = null;
        }
    }

    @Override
    public void setChildrenClickable(boolean clickable) {
        if (mPressedHandler == null)
            setChildrenPressable(true);

        if (clickable) {
            if (mClickedHandler == null) {
                mClickedHandler = new MCSHClicked(mMVG, mPressedHandler);
                mMVG.addChildrenStateHandler(mClickedHandler);
                mGestureEventHandler.registerGestureListener(mClickedHandler);
            }

        } else {
            mMVG.removeChildrenStateHandler(mClickedHandler);
            mGestureEventHandler.unregisterGestureListener(mClickedHandler);
            mClickedHandler = null;
        }
    }

    @Override
    public void setChildrenDoubleClickable(boolean doubleClickable) {
        if (mPressedHandler == null)
            setChildrenPressable(true);

        if (doubleClickable) {
            if (mDoubleClickedHandler == null) {
                // Unlike the others, this handler gets no grid and is registered as a double-tap
                // listener rather than a gesture listener.
                mDoubleClickedHandler = new MCSHDoubleClicked(mPressedHandler);
                mMVG.addChildrenStateHandler(mDoubleClickedHandler);
                mGestureEventHandler.registerDoubleTabListener(mDoubleClickedHandler);
            }
        } else {
            mMVG.removeChildrenStateHandler(mDoubleClickedHandler);
            mGestureEventHandler.unregisterDoubleTabListener(mDoubleClickedHandler);
            mDoubleClickedHandler = null;
        }
    }

    @Override
    public void setChildrenLongPressable(boolean longPressable) {
        if (mPressedHandler == null)
            setChildrenPressable(true);

        if (longPressable) {
            if (mLongPressedHandler == null) {
                mLongPressedHandler = new MCSHLongPressed(mMVG, mPressedHandler);
                mMVG.addChildrenStateHandler(mLongPressedHandler);
                mGestureEventHandler.registerGestureListener(mLongPressedHandler);
            }
        } else {
            mMVG.removeChildrenStateHandler(mLongPressedHandler);
            mGestureEventHandler.unregisterGestureListener(mLongPressedHandler);
            mLongPressedHandler = null;
        }
    }

    @Override
    public View getPressedView() {
        // Reading the pressed view enables pressable children as a side effect, so the handler is
        // never null here.
        if (mPressedHandler == null)
            setChildrenPressable(true);

        return mPressedHandler.getPressedView();
    }

    @Override
    public View getLastPressedView() {
        if (mPressedHandler == null)
            setChildrenPressable(true);

        return mPressedHandler.getLastPressedView();
    }

    @Override
    public int getPressedPositionItem() {
        if (mPressedHandler == null)
            setChildrenPressable(true);

        return mPressedHandler.getPressedItemPosition();
    }

    @Override
    public View getSelectedView() {
        // Reading the selection enables selectable, and thus pressable, children.
        if (mSelectedHandler == null)
            setChildrenSelectable(true);

        return mSelectedHandler.getSelectedView();
    }

    @Override
    public int getSelectedPositionItem() {
        if (mSelectedHandler == null)
            setChildrenSelectable(true);

        return mSelectedHandler.getSelectedItemPosition();
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        // The listener is kept here instead of being passed to View, so onTouchEvent calls it
        // after the gesture handler and ignores its return value.
        mOnTouchListener = l;
    }

    private View.OnTouchListener mOnTouchListener;

    @Override
    public void registerOnDragStartListener(DnDOnDragStartListener dndStartListener) {
        mDragStartListener = dndStartListener;
    }

    @Override
    public void unRegisterOnDragStartListener(DnDOnDragStartListener dndStartListener) {
        // Only the registered instance is removed; any other argument leaves the current listener
        // in place.
        if (dndStartListener == mDragStartListener)
            mDragStartListener = null;
    }

    @Override
    public MCSHPressed getPressedHandler() {
        // These handler getters return null when the state is not enabled; unlike getPressedView,
        // they create nothing.
        return mPressedHandler;
    }

    @Override
    public MCSHSelected getSelectedHandler() {
        return mSelectedHandler;
    }

    @Override
    public MCSHClicked getClickedHandler() {
        return mClickedHandler;
    }

    @Override
    public MCSHDoubleClicked getDoubleClickedHandler() {
        return mDoubleClickedHandler;
    }

    @Override
    public MCSHLongPressed getLongPressedHandler() {
        return mLongPressedHandler;
    }

    @Override
    public void registerGestureListener(GestureDetector.OnGestureListener l) {
        mGestureEventHandler.registerGestureListener(l);
    }

    @SuppressWarnings("unused")
    public void unregisterGestureListener(GestureDetector.OnGestureListener l) {
        mGestureEventHandler.unregisterGestureListener(l);
    }

    @SuppressWarnings("unused")
    public void clearGestureListener() {
        mGestureEventHandler.clearListener();
    }

    @SuppressWarnings("unused")
    @Override
    public boolean scrollToItemByPosition(int position, boolean smooth) {
        // The item view is looked up by an id equal to its position. A found view is centered
        // horizontally. For example, left 1000, viewport width 600 and child width 200 give 1000 -
        // 300 + 100 = 800.
        View v = mMVG.findViewById(position);
        int l;
        if (v != null) {
            l = v.getLeft() - getMeasuredWidth() / 2 + v.getMeasuredWidth() / 2;
        } else {
            // Otherwise the grid layout gives the left edge and width of the item's column.
            ModularLayout<?> ml = mMVG.getLayoutCurrent();
            // The cast requires the grid's current layout to be an MLGridHorzFixedSize; any other
            // layout throws ClassCastException.
            MLGridHorzFixedSize lg = (MLGridHorzFixedSize) ml;

            // For example, item left 2000, viewport 600 and column width 150 give 2000 - 300 + 75
            // = 1775.
            l = lg.getSpecificItemLeft(position) - getMeasuredWidth() / 2 + lg.getColumnWidth() / 2;
        }
        // Only the horizontal offset changes; y is always 0. The method always returns true.
        if (smooth) {

            smoothScrollTo(l, 0);
        } else {
            scrollTo(l, 0);
        }
        return true;
    }

    @Override
    public View getThis() {
        return this;
    }

    @Override
    public Adapter getAdapter() {
        return mMVG.getAdapter();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        mMVG.setAdapter(adapter);
        // Redraws the view after the grid receives the new adapter.
        invalidate();
    }

    @Override
    public void setOnNewAdapterListener(MVBasic.OnNewAdapterListener l) {
        mMVG.setOnNewAdapterListener(l);
    }

    /**
     * IS the distance you need to move so the touch events are interpreted as drag-actions.
     *
     * @param dragDistance
     * @see #getDragDistance()
     */
    protected void setDragDistance(int dragDistance) {
        mDragDistance = dragDistance;
    }

    /**
     * See {@link #setDragDistance(int)} for description
     */
    protected int getDragDistance() {
        return mDragDistance;
    }

    protected float getTouchDownX() {
        return mTouchDownX;
    }

    protected float getTouchDownY() {
        return mTouchDownY;
    }

    protected void onTouchDown(MotionEvent ev) {
    }

    /**
     * Returns true if the current motion event signalizes that the current scrolling triggers a dragging event.
     */
    protected boolean shouldStartDrag(MotionEvent ev) {
        // A drag starts when the finger leaves the top edge or moves vertically past the drag
        // distance; with a down Y of 200 and a distance of 240, Y 441 or Y -1 triggers it, while Y
        // 430 does not.
        return ev.getY() < 0 || Math.abs(mTouchDownY - ev.getY()) > mDragDistance;
    }

    /**
     * Children get their pressed state without delay.
     */
    @Override
    public boolean shouldDelayChildPressedState() {
        // Returning false lets children show their pressed state without delay.
        return false;
    }


    /**
     * Should be  called if the adapter gets a new data set (if there was any change).
     */
    private void clearStateHandler() {
        // Called through the grid's clear listener set in init, so the handlers never point at
        // removed child views.
        if (mPressedHandler != null)
            mPressedHandler.clear();
        if (mSelectedHandler != null)
            mSelectedHandler.clear();
        if (mClickedHandler != null)
            mClickedHandler.clear();
        if (mDoubleClickedHandler != null)
            mDoubleClickedHandler.clear();
    }

    @Override
    public void scrollToEnd() {
        // The grid's full width is passed and HorizontalScrollView clamps it to its maximum
        // scroll, which reaches the right end.
        scrollTo(mMVG.getMeasuredWidth(), 0);
    }

    @Override
    public void scrollToEndSmoothly() {
        // fullScroll animates the scroll to the right edge.
        fullScroll(View.FOCUS_RIGHT);
    }

    @SuppressWarnings("unused")
    public void scrollToStartSmoothly() {
        fullScroll(View.FOCUS_LEFT);
    }

    @Override
    public void scrollToStart() {
        scrollTo(0, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mFixedBackground != null) {
            int w = getMeasuredWidth();
            int l = getScrollX();
            // The drawable needs a positive intrinsic width; a value of zero makes the modulo
            // below throw ArithmeticException.
            int mod = mFixedBackground.getIntrinsicWidth();
            // The offset repeats with the drawable width; scrollX 530 with width 200 gives 130.
            int bgOffset = l % mod;

            mFixedBackground.setBounds(bgOffset, 0, bgOffset + l, getMeasuredHeight());
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.translate(0, w - bgOffset);

            mFixedBackground.draw(canvas);
            canvas.restore();

        }
        super.onDraw(canvas);
    }

    @Override
    public void setFixedBackground(Drawable fixedBackground) {
        // onDraw is only called when drawing is enabled
        setWillNotDraw(false);
        // The drawable is kept by reference, and onDraw reads it on each frame.
        mFixedBackground = fixedBackground;
    }

    @Override
    public void setPaddingLayout(int left, int top, int right, int bottom) {
        // The padding applies to the grid's own view group, inside the scroll view, not to this
        // view.
        getModview().getViewGroup().setPadding(left, top, right, bottom);
    }

    @Override
    public void scrollToNextOnLayout(int x, int y) {
        // Overwrites any earlier pending target; only the last call before a layout pass takes
        // effect.
        mScrollToInLayout = new Point(x, y);
    }

    public int getPaddingLayoutLeft() {
        return getModview().getViewGroup().getPaddingLeft();
    }

    public int getPaddingLayoutTop() {
        return getModview().getViewGroup().getPaddingTop();
    }

    public int getPaddingLayoutRight() {
        return getModview().getViewGroup().getPaddingRight();
    }

    public int getPaddingLayoutBottom() {
        return getModview().getViewGroup().getPaddingBottom();
    }

    /**
     * This class ensures that the modview allays is centered vertically and can be used in a scrollbar when the modview
     * is bigger than the scrollview.
     */
    private class ViewCenter extends ViewGroup {
        private final View mViewContent;

        /**
         * Holds the grid's view group as its only child and centers it vertically in the scroll
         * view's height.
         */
        public ViewCenter(View contentView) {
            super(contentView.getContext());

            mViewContent = contentView;
            addView(contentView);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {

            int h = getMeasuredHeight();
            // Centers the content; a height of 500 and content of 300 give a top of 100, and
            // taller content under an exact height gets a negative top.
            int t2 = h / 2 - mViewContent.getMeasuredHeight() / 2;

            mViewContent.layout(0, t2, mViewContent.getMeasuredWidth(), mViewContent.getMeasuredHeight() + t2);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int h = MeasureSpec.getSize(heightMeasureSpec);
            int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
            // The content is measured with the incoming specs unchanged, and its measured width
            // becomes this view's width, so the horizontal scroll range follows the grid.
            mViewContent.measure(widthMeasureSpec, heightMeasureSpec);

            int height;
            // An exact height is kept so centering has room; in any other mode the wrapper shrinks
            // to the content, and the top offset becomes 0.
            if (modeHeight == MeasureSpec.EXACTLY)
                height = h;
            else
                height = mViewContent.getMeasuredHeight();

            setMeasuredDimension(mViewContent.getMeasuredWidth(), height);
        }
    }

}
