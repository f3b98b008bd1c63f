/*
 * A vertical ScrollView that hosts one modular list view group built by createMVList, keeps that
 * group's visible rectangle in step with the scroll offset, and routes touches through a gesture
 * handler. The pressed, selected, clicked, double-clicked and long-pressed child state handlers
 * are created lazily and registered with both the view group and the gesture handler. The
 * selected, clicked, double-clicked and long-pressed handlers are built from the pressed handler,
 * so enabling any of them first enables pressing. onTouchEvent tells scrolling from a sideways
 * drag: past a horizontal threshold it notifies the drag-start listener, cancels the scroll
 * gesture and stops forwarding moves until the finger lifts. A scroll target can be held back
 * until the group's next layout, and an optional background is drawn fixed against scrolling.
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
import android.widget.Adapter;
import android.widget.ScrollView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDDragStartable;
import de.brilaro.android.core.ui.dnd.DnDOnDragStartListener;
import de.brilaro.android.core.ui.mvw.MGestureEventHandler;
import de.brilaro.android.core.ui.mvw.MVBasic;
import de.brilaro.android.core.ui.mvw.MVListVert;
import de.brilaro.android.core.ui.mvw.ModularViewGroup;
import de.brilaro.android.core.ui.mvw.modlay.MLListVert;
import de.brilaro.android.core.ui.mvw.modlay.ModularLayout;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHDoubleClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHLongPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHSelected;

public class MVW_ScrollListVert extends ScrollView implements MVW_BasicScrollList, DnDDragStartable {
    private MVBasic mMVG;
    private MCSHPressed mPressedHandler;
    private MCSHSelected mSelectedHandler;
    private MCSHClicked mClickedHandler;
    private MCSHDoubleClicked mDoubleClickedHandler;
    private MCSHLongPressed mLongPressedHandler;
    private MGestureEventHandler mGestureEventHandler;

    /**
     * Pending scroll target set by scrollToNextOnLayout; the layout listener applies it once and
     * then clears it.
     */
    private Point mScrollToInLayout;

    /**
     * Kept here instead of being handed to View, because setOnTouchListener is overridden;
     * onTouchEvent calls it for every event and ignores its return value.
     */
    private View.OnTouchListener mOnTouchListener;

    /* Abfangmethode fuer OnTouchDrag-Ereignisse */
    private DnDOnDragStartListener mDragStartListener;
    /* Distanz die ein Drag-Befehl verlangt */
    private int mDragDistance;
    /* Ist ein Drag erkannt, wurde das Ereignis als ACTION_CANCEL an den ScrollView weitergegeben */
    private boolean mIsDragging;
    /* Gespeichert fuer x-Koordinaten Distanzberechnung */
    private float mTouchDownX;
    private float mTouchDownY;

    /**
     * Drawn in onDraw behind the content and pinned to the visible area; null means no background
     * is drawn.
     */
    private Drawable mFixedBackground;


    public MVW_ScrollListVert(Context context) {
        super(context);
        mPressedHandler = null;
        mSelectedHandler = null;
        mClickedHandler = null;
        mDoubleClickedHandler = null;
        mLongPressedHandler = null;
        mIsDragging = false;

        init();
    }

    public MVW_ScrollListVert(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPressedHandler = null;
        mSelectedHandler = null;
        mClickedHandler = null;
        mDoubleClickedHandler = null;
        mLongPressedHandler = null;
        mIsDragging = false;

        init();
    }

    public MVW_ScrollListVert(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPressedHandler = null;
        mSelectedHandler = null;
        mClickedHandler = null;
        mDoubleClickedHandler = null;
        mLongPressedHandler = null;
        mIsDragging = false;

        init();
    }

    /**
     * Override e.g. for MVW_ScrollListVertFixedSize
     */
    protected MVBasic createMVList(Context context) {
        return new MVListVert(context);
    }

    public void init() {
        // 80 dp converted to pixels; horizontal travel from the touch-down point beyond this
        // starts a drag.
        mDragDistance = UIProperties.dipToPix(80.0f);
        mGestureEventHandler = new MGestureEventHandler(getContext());
        // Runs while the constructor is still executing, so an override must not rely on subclass
        // fields set in its own constructor body.
        mMVG = createMVList(getContext());
        // The group is the ScrollView's only child, and all list content scrolls inside it.
        addView(mMVG.getViewGroup());

        // When the group clears its children, the pressed, selected and clicked states are reset
        // so they no longer point at removed views.
        mMVG.setOnClearListener(new MVBasic.OnClearListener() {
            @Override
            public void onClear() {
                clearStateHandler();
            }
        });
        mMVG.setOnLayoutListener(new MVBasic.OnLayoutListener() {
            @Override
            public void onLayout() {
                // Applied on the next layout only, because a scroll target may lie beyond the
                // content height until the group has laid out.
                if (mScrollToInLayout != null) {
                    scrollTo(mScrollToInLayout.x, mScrollToInLayout.y);
                    mScrollToInLayout = null;
                }
            }
        });

    }


    @Override
    public void setPaddingBetweenChildreen(int distance) {
        mMVG.setPaddingBetweenChildren(distance);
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
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // view rect wird inklusive Scroll-Position gesetzt (wir scrollen ja sozusagen "innerhalb" der ModularViewGroup)
        int l = getScrollX();
        int t = getScrollY();
        mMVG.setViewRect(l, t, l + width, t + height, 1.0f);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Skips the update when the offset did not actually move.
        if ((l != oldl) || (t != oldt)) {
            mMVG.setViewRect(l, t, l + getWidth(), t + getHeight(), 1.0f);
        }
    }

    @Override
    public void setGravity(int gravity) {
        mMVG.setGravity(gravity);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Both the group and the scroll view get the state; while disabled, onTouchEvent returns
        // false.
        mMVG.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the parent handle the touch.
        if (!isEnabled() || getVisibility() != View.VISIBLE) {
            return false;
        }

        // The gesture handler sees every event first, including one that is later turned into a
        // cancel.
        boolean eventHandled = mGestureEventHandler.onTouchEvent(event);

        // den Listener in jedem Fall immer rufen (auch ohne drag)
        if (mOnTouchListener != null) {
            mOnTouchListener.onTouch(this, event);
        }

        // siehe Beschreibung bei mIsDragging
        switch (event.getAction()) {
            // Ending the gesture resets the drag flag and forwards the event to the group so its
            // pressed display is restored.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsDragging = false;
                // die Darstellung muss einfach wieder angezeigt werden, egal ob gewschwenkt oder nicht
                mMVG.getViewGroup().dispatchTouchEvent(event);
                break;

            default:
                // dieser Code ist nur solange kein Drag erkannt wurde - bei ACTION_DOWN kann noch nicht
                // zwischen swipe und einem Drag unterschieden werden
                if (mIsDragging) {
                    // siehe Beschreibung bei mIsDragging
                    break;
                }

                // TouchDownX fuer Drag-Boolean speichern
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mTouchDownX = event.getX();
                    mTouchDownY = event.getY();
                }
                // bei erkanntem Drag -> diese Geste abbrechen
                if (shouldStartDrag(event)) {
                    // Event als ACTION_CANCEL an den ScrollView geben
                    if (!mIsDragging) {
                        if (mDragStartListener != null)
                            mDragStartListener.startAsDrag(event);

                        // The same event object is changed to a cancel and given to the ScrollView
                        // so its scroll or fling stops; the gesture handler and the touch listener
                        // had already received the original action.
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(event);
                    }
                    mIsDragging = true;
                    eventHandled = true;
                }
        }

        /* WICHTIG! Nur fuer gesamt-scrollView UeberwachungsGeste
         * Beschreibung:
         * Haben wir das Event beim drag nicht behandelt, dann wird das onTouchEvent
         * an den ScrollView weitergegeben.
         * Daher wird bei isDragging nicht das originale onTouch aufgerufen
         */
        if (!mIsDragging) {
            // The method returns true for every event while enabled and visible, so the rest of
            // the gesture keeps arriving here.
            eventHandled |= super.onTouchEvent(event);
        }
        return true;
    }

    @Override
    public void setChildrenPressable(boolean value) {
        // The null check keeps a repeated enable from registering a second handler.
        if (value) {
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
    public void setChildrenSelectable(boolean value) {
        // The other handlers take the pressed handler in their constructors, so pressing is
        // switched on first, even when value is false.
        if (mPressedHandler == null)
            setChildrenPressable(true);

        if (value) {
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
    public void setChildrenClickable(boolean value) {
        if (mPressedHandler == null)
            setChildrenPressable(true);

        if (value) {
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
    public void setChildrenDoubleClickable(boolean value) {
        if (mPressedHandler == null)
            setChildrenPressable(true);

        if (value) {
            if (mDoubleClickedHandler == null) {
                // This handler is built from the pressed handler alone, without the view group.
                mDoubleClickedHandler = new MCSHDoubleClicked(mPressedHandler);
                mMVG.addChildrenStateHandler(mDoubleClickedHandler);
                // Registered as a double-tap listener, not as a gesture listener like the other
                // handlers.
                mGestureEventHandler.registerDoubleTabListener(mDoubleClickedHandler);
            }
        } else {
            mMVG.removeChildrenStateHandler(mDoubleClickedHandler);
            mGestureEventHandler.unregisterDoubleTabListener(mDoubleClickedHandler);
            mDoubleClickedHandler = null;
        }
    }

    @Override
    public void setChildrenLongPressable(boolean value) {
        if (mPressedHandler == null)
            setChildrenPressable(true);

        if (value) {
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
        // Each getter switches its handler on if needed, so reading a state also enables its
        // handling.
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
        // Enabling selection here also enables pressing through setChildrenSelectable.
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
        mOnTouchListener = l;
    }

    @Override
    public void registerOnDragStartListener(DnDOnDragStartListener dndStartListener) {
        mDragStartListener = dndStartListener;
    }

    @Override
    public void unRegisterOnDragStartListener(DnDOnDragStartListener dndStartListener) {
        // Only the listener currently held is removed; any other instance is ignored.
        if (dndStartListener == mDragStartListener)
            mDragStartListener = null;
    }

    @Override
    public MCSHPressed getPressedHandler() {
        if (mPressedHandler == null)
            setChildrenPressable(true);
        return mPressedHandler;
    }

    @Override
    public MCSHSelected getSelectedHandler() {
        if (mSelectedHandler == null)
            setChildrenSelectable(true);
        return mSelectedHandler;
    }

    @Override
    public MCSHClicked getClickedHandler() {
        if (mClickedHandler == null)
            setChildrenClickable(true);
        return mClickedHandler;
    }

    @Override
    public MCSHDoubleClicked getDoubleClickedHandler() {
        if (mDoubleClickedHandler == null)
            setChildrenDoubleClickable(true);
        return mDoubleClickedHandler;
    }

    @Override
    public MCSHLongPressed getLongPressedHandler() {
        if (mLongPressedHandler == null)
            setChildrenLongPressable(true);
        return mLongPressedHandler;
    }

    @Override
    public void registerGestureListener(GestureDetector.OnGestureListener l) {
        mGestureEventHandler.registerGestureListener(l);
    }

    public void unregisterGestureListener(GestureDetector.OnGestureListener l) {
        mGestureEventHandler.unregisterGestureListener(l);
    }

    public void clearGestureListener() {
        mGestureEventHandler.clearListener();
    }

    @Override
    public boolean scrollToItemByPosition(int position, boolean smooth) {
        // The position is used as the view id; the result is null when that child has not been
        // created.
        View v = mMVG.findViewById(position);
        int t;
        // kann die ansicht am zielort angefordert werden, so wird deren tatsächliche position verwendet
        if (v != null) {
            // Centres the item: top 1000, viewport 800 and item height 100 give 1000 - 400 + 50 =
            // 650.
            t = v.getTop() - (getMeasuredHeight() / 2) + (v.getMeasuredHeight() / 2);
        } else {
            // wenn die ansicht aber nocht nicht erzeugt wurde, so wird auf eine schätzung bzw.
            // durchschnittswert zurückgegriffen
            ModularLayout<?> ml = mMVG.getLayoutCurrent();
            MLListVert lv = (MLListVert) ml;
            // Estimates from cached heights: with 2000 for the range before the item, viewport
            // 800, 120 for the item and inner padding 10, t is 2000 - 400 + 60 + 10 = 1670.
            t = lv.getCachedHeightOfChildren(0, position) - (getMeasuredHeight() / 2)
                    + (lv.getCachedHeightOfChildren(position, position + 1) / 2)
                    + lv.getPaddingInner();
        }
        if (smooth) {
            smoothScrollTo(0, t);
        } else {
            scrollTo(0, t);
        }
        // Reports true in both branches.
        return true;
    }

    @Override
    public View getThis() {
        return this;
    }

    /**
     * Clears only the pressed, selected and clicked handlers and skips any that are null.
     */
    private void clearStateHandler() {
        if (mPressedHandler != null) {
            mPressedHandler.clear();
        }
        if (mSelectedHandler != null) {
            mSelectedHandler.clear();
        }
        if (mClickedHandler != null) {
            mClickedHandler.clear();
        }
    }

    @Override
    public void scrollToEnd() {
        // ScrollView clamps the target to its maximum scroll, so this lands at the bottom.
        scrollTo(0, mMVG.getMeasuredHeight());
    }


    @Override
    public Adapter getAdapter() {
        return mMVG.getAdapter();
    }


    @Override
    public void setAdapter(Adapter adapter) {
        mMVG.setAdapter(adapter);
        // Redraws so the new adapter's content appears.
        invalidate();
    }

    /**
     * The Default behaviour is:
     * If the drag-distance is met -> return true
     * If the finger is to the right beyond the bounding box -> return true
     */
    protected boolean shouldStartDrag(MotionEvent event) {
        // Only the horizontal position is checked; the Y coordinate is stored for subclasses
        // through getTouchDownY.
        float currentX = event.getX();
        //false by default

        if (currentX > getWidth()) { return true; }
        // With an 80 dp threshold of 200 px, a down at x 50 and a move to x 260 starts a drag.
        if (Math.abs(mTouchDownX - currentX) > mDragDistance) { return true; }
        return false;
    }

    protected float getTouchDownX() {
        return mTouchDownX;
    }

    protected float getTouchDownY() {
        return mTouchDownY;
    }

    @Override
    public void scrollToEndSmoothly() {
        // fullScroll animates to the bottom and may also move focus.
        this.fullScroll(View.FOCUS_DOWN);
    }

    public void scrollToStartSmoothly() {
        this.fullScroll(View.FOCUS_UP);
    }

    @Override
    public void scrollToStart() {
        scrollTo(0, 0);
    }

    @Override
    public void setOnNewAdapterListener(MVBasic.OnNewAdapterListener l) {
        mMVG.setOnNewAdapterListener(l);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mFixedBackground != null) {
            // der Hintergrund bleibt beim Scrollen fix und wiederholt sich im Abstand seiner Bildhoehe
            int t = getScrollY();
            int h = getMeasuredHeight();
            int mod = mFixedBackground.getIntrinsicHeight();
            int bgOffset = t % mod;
            mFixedBackground.setBounds(0, bgOffset, getMeasuredWidth(), bgOffset + h);

            // Saving and restoring the matrix keeps the translation off the content drawn by
            // super.
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.translate(0, t - bgOffset);
            mFixedBackground.draw(canvas);
            canvas.restore();
        }

        super.onDraw(canvas);


    }

    @Override
    public void setFixedBackground(Drawable unscrollableDrawable) {
        // Without this, the view may skip onDraw and never draw the fixed background.
        setWillNotDraw(false);
        mFixedBackground = unscrollableDrawable;
    }

    @Override
    public void setPaddingLayout(int left, int top, int right, int bottom) {
        // The padding goes on the inner group, not on the scroll view.
        getModview().getViewGroup().setPadding(left, top, right, bottom);
    }

    @Override
    public void scrollToNextOnLayout(final int x, final int y) {
        // Held until the group's next layout; a later call replaces an earlier target.
        mScrollToInLayout = new Point(x,y);
    }
}
