/*
 * Hosts a modular horizontal list view group inside a horizontal scroll view, and passes it the
 * visible rectangle whenever the size or scroll position changes. Touch events go first to a
 * shared gesture handler. The state handlers for pressed, selected, clicked, double-clicked and
 * long-pressed children are created lazily, and each one is registered both with the inner group
 * and with that gesture handler. A vertical move past a drag threshold turns the gesture into a
 * drag start and cancels scrolling. Scroll requests made before layout are stored and applied once
 * the inner group reports its layout.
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
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDDragStartable;
import de.brilaro.android.core.ui.dnd.DnDOnDragStartListener;
import de.brilaro.android.core.ui.mvw.MGestureEventHandler;
import de.brilaro.android.core.ui.mvw.MVBasic;
import de.brilaro.android.core.ui.mvw.MVListHorz;
import de.brilaro.android.core.ui.mvw.ModularViewGroup;
import de.brilaro.android.core.ui.mvw.modlay.MLListHorz;
import de.brilaro.android.core.ui.mvw.modlay.MLListHorzFixedSize;
import de.brilaro.android.core.ui.mvw.modlay.ModularLayout;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHDoubleClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHLongPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHSelected;

/**
 * The widget encapsulates a modular view
 */
public class MVW_ScrollListHorz extends HorizontalScrollView implements MVW_BasicScrollList, DnDDragStartable {

   /**
    * Inner modular view group, created once in init through createMVList so a subclass can supply
    * its own type. Most list operations delegate to it.
    */
   private MVBasic mMVG;
   private MCSHPressed mPressedHandler = null;
   private MCSHSelected mSelectedHandler = null;
   private MCSHClicked mClickedHandler = null;
   private MCSHDoubleClicked mDoubleClickedHandler = null;
   private MCSHLongPressed mLongPressedHandler = null;
   private DnDOnDragStartListener mDragStartListener;
   /**
    * Vertical distance in pixels (80 dip) that the finger must move from the touch-down point
    * before a drag starts. Horizontal movement never starts a drag.
    */
   private int mDragDistance;
   /**
    * True from the event that passed the drag threshold until the next ACTION_UP or ACTION_CANCEL.
    * While it is set, events are not passed to the scroll view.
    */
   private boolean mIsDragging = false;
   /**
    * Recorded on ACTION_DOWN in this view's coordinates, and compared against later events by
    * shouldStartDrag.
    */
   private float mTouchDownX;
   private float mTouchDownY;
   /**
    * Kept here instead of being registered with the framework, so onTouchEvent calls it for every
    * event and ignores its return value.
    */
   private OnTouchListener mOnTouchListener;
   /**
    * Pending scroll target that the layout listener in init applies and then clears. It is null
    * when nothing is pending.
    */
   private Point mScrollToInLayout;
   private Drawable mFixedBackground;
   private MGestureEventHandler mGestureEventHandler;

   private final static boolean DEBUG_TOUCH_EVENTS = false;

   public MVW_ScrollListHorz(Context context) {
      super(context);
      init();
   }

   public MVW_ScrollListHorz(Context context, AttributeSet attrs) {
      super(context, attrs);
      init();
   }

   public MVW_ScrollListHorz(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      init();
   }

   /**
    * Factory hook called from init, which runs inside the superclass constructor before any
    * subclass field initializers. Overrides must not depend on state set in their own
    * constructors.
    */
   protected MVBasic createMVList(Context context) {
      return new MVListHorz(context);
   }

   /**
    * Called from every constructor.
    */
   public void init() {
      mDragDistance = UIProperties.dipToPix(80.0f);
      mGestureEventHandler = new MGestureEventHandler(getContext());
      mMVG = createMVList(getContext());
      addView(mMVG.getViewGroup());
      mMVG.setOnClearListener(new MVBasic.OnClearListener() {
         @Override
         public void onClear() {
            // When the inner group is cleared, stale pressed, selected and clicked state is reset
            // with it.
            clearStateHandler();
         }
      });
      mMVG.setOnLayoutListener(new MVBasic.OnLayoutListener() {
         @Override
         public void onLayout() {
            if (mScrollToInLayout != null) {
               // Clamping to the measured size turns the Integer.MAX_VALUE stored by scrollToEnd
               // into the content size. For example, x = MAX_VALUE with a measured width of 1200
               // scrolls to 1200.
               int x = Math.min(mScrollToInLayout.x, mMVG.getMeasuredWidth());
               int y = Math.min(mScrollToInLayout.y, mMVG.getMeasuredHeight());
               scrollTo(x, y);
               // Cleared so that the target is applied only on the first layout after the request.
               mScrollToInLayout = null;
            }
         }
      });
   }

   /**
    * This is an overload, not an override, so only calls whose argument is statically a
    * FrameLayout.LayoutParams reach it. The inner group gets the same params first.
    */
   public void setLayoutParams(FrameLayout.LayoutParams params) {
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
      // The visible rectangle is given in content coordinates. For example, scroll 300,0 with size
      // 480x200 gives 300,0,780,200.
      int l = getScrollX();
      int t = getScrollY();
      mMVG.setViewRect(l, t, l + w, t + h, 1.0f);
   }

   @Override
   protected void onScrollChanged(int l, int t, int oldl, int oldt) {
      super.onScrollChanged(l, t, oldl, oldt);
      // Skips the update when the offset did not actually change.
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
      mMVG.setEnabled(enabled);
      super.setEnabled(enabled);
   }

   @Override
   public boolean onTouchEvent(MotionEvent ev) {
      // Returning false here lets a disabled or hidden widget pass the event to its parents.
      if (!isEnabled() || (getVisibility() != View.VISIBLE)) {
         return false;
      }

      // The gesture handler sees every event, including those during a drag, so the state handlers
      // detect presses independently of scrolling.
      boolean processed = mGestureEventHandler.onTouchEvent(ev);

      if (mOnTouchListener != null) {
         mOnTouchListener.onTouch(this, ev);
      }

      int action = ev.getAction();
      // Up and cancel end any drag. They are also dispatched straight to the inner group, so its
      // children receive the end of the gesture even after a drag.
      if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
         mIsDragging = false;
         mMVG.getViewGroup().dispatchTouchEvent(ev);
      } else if (mIsDragging) {
         processed = true;
      } else {
         if (action == MotionEvent.ACTION_DOWN) {
            // Stops ancestors from intercepting, so this view can observe vertical movement up to
            // the drag threshold.
            requestDisallowInterceptTouchEvent(true);
            mTouchDownX = ev.getX();
            mTouchDownY = ev.getY();
         }
         if (shouldStartDrag(ev)) {
            if (mIsDragging == false) {
               if (mDragStartListener != null) {
                  // The listener receives the event with its original action. Only afterwards is
                  // the event rewritten to CANCEL and given to the scroll view to end its own
                  // scroll handling.
                  mDragStartListener.startAsDrag(ev);
               }
               // cancel parent events
               ev.setAction(MotionEvent.ACTION_CANCEL);
               // send cancel to parent viewgroup
               super.onTouchEvent(ev);
            }
            mIsDragging = true;
            processed = true;
         }
      }

      if (!mIsDragging) {
         processed |= super.onTouchEvent(ev);
      }

      // Always consumes the event, whatever the gesture handler or the scroll view reported, so
      // the rest of the gesture keeps arriving here.
      return true;
   }

   @Override
   public void setChildrenPressable(boolean pressable) {
      if (pressable) {
         // Repeated true calls keep the existing handler rather than registering a second one.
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
      // first if it is missing. The clicked, double-clicked and long-pressed setters follow the
      // same pattern.
      if (mPressedHandler == null) {
         setChildrenPressable(true);
      }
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
      if (mPressedHandler == null) {
         setChildrenPressable(true);
      }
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
      if (mPressedHandler == null) {
         setChildrenPressable(true);
      }
      if (doubleClickable) {
         if (mDoubleClickedHandler == null) {
            mDoubleClickedHandler = new MCSHDoubleClicked(mPressedHandler);
            mMVG.addChildrenStateHandler(mDoubleClickedHandler);
            // Double-click detection is registered as a double-tap listener, not as a plain
            // gesture listener.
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
      if (mPressedHandler == null) {
         setChildrenPressable(true);
      }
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
      // Getters create the handler on demand, so merely querying makes children pressable as a
      // side effect.
      if (mPressedHandler == null) {
         setChildrenPressable(true);
      }
      return mPressedHandler.getPressedView();
   }

   @Override
   public View getLastPressedView() {
      if (mPressedHandler == null) {
         setChildrenPressable(true);
      }
      return mPressedHandler.getLastPressedView();
   }

   @Override
   public int getPressedPositionItem() {
      if (mPressedHandler == null) {
         setChildrenPressable(true);
      }
      return mPressedHandler.getPressedItemPosition();
   }

   @Override
   public View getSelectedView() {
      if (mSelectedHandler == null) {
         // Creating the selected handler on demand also creates the pressed handler if needed.
         setChildrenSelectable(true);
      }
      return mSelectedHandler.getSelectedView();
   }

   @Override
   public int getSelectedPositionItem() {
      if (mSelectedHandler == null) {
         setChildrenSelectable(true);
      }
      return mSelectedHandler.getSelectedItemPosition();
   }

   @Override
   public void setOnTouchListener(OnTouchListener l) {
      // Overrides View's version, so the listener is only stored and invoked from onTouchEvent.
      mOnTouchListener = l;
   }

   @Override
   public void registerOnDragStartListener(DnDOnDragStartListener dndStartListener) {
      this.mDragStartListener = dndStartListener;
   }

   @Override
   public void unRegisterOnDragStartListener(DnDOnDragStartListener dndStartListener) {
      // Removes the listener only if it is the same instance that is currently registered.
      if (dndStartListener == this.mDragStartListener) {
         this.mDragStartListener = null;
      }
   }

   @Override
   public MCSHPressed getPressedHandler() {
      // May return null, unlike getClickedHandler, which creates its handler on demand.
      return mPressedHandler;
   }

   @Override
   public MCSHSelected getSelectedHandler() {
      return mSelectedHandler;
   }

   @Override
   public MCSHClicked getClickedHandler() {
      if (mClickedHandler == null) {
         setChildrenClickable(true);
      }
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

   public void unregisterGestureListener(GestureDetector.OnGestureListener l) {
      mGestureEventHandler.unregisterGestureListener(l);
   }

   public void clearGestureListener() {
      mGestureEventHandler.clearListener();
   }

   @Override
   public boolean scrollToItemByPosition(int position, boolean smooth) {
      View v = mMVG.findViewById(position);
      int l;
      if (v != null) {
         // Centers the child in the viewport. For example, left 900, child width 100 and viewport
         // 480 give 900 - 240 + 50 = 710.
         l = v.getLeft() - (getMeasuredWidth() / 2) + (v.getMeasuredWidth() / 2);
      } else {
         // Without a laid-out view, the offset is computed from the current layout. For fixed
         // sizes with child width 100, position 5, viewport 480 and inner padding 10, it is 500 -
         // 240 + 50 + 10 = 320. Otherwise it uses the cached widths of the preceding children and
         // of the item itself.
         ModularLayout<?> ml = mMVG.getLayoutCurrent();
         if (ml instanceof MLListHorzFixedSize) {
            MLListHorzFixedSize lv = (MLListHorzFixedSize) ml;
            l = (lv.getChildWidth() * position) - (getMeasuredWidth() / 2) + (lv.getChildWidth() / 2)
                  + lv.getPaddingInner();
         } else {
            MLListHorz lv = (MLListHorz) ml;
            l = lv.getCachedWidthOfChildren(0, position) - (getMeasuredWidth() / 2)
                  + (lv.getCachedWidthOfChildren(position, position + 1) / 2) + lv.getPaddingInner();
         }
      }
      // Returns true in both cases.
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

   /**
    * Called through the inner group's clear listener. It resets the pressed, selected and clicked
    * handlers, whichever exist.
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
      // Only records the target. The layout listener clamps MAX_VALUE to the content width on the
      // next layout.
      mScrollToInLayout = new Point(Integer.MAX_VALUE, 0);
   }

   @Override
   public Adapter getAdapter() {
      return mMVG.getAdapter();
   }

   @Override
   public void setAdapter(Adapter adapter) {
      mMVG.setAdapter(adapter);
      invalidate();
   }

   /**
    * Only vertical distance counts, and it must be strictly greater than mDragDistance.
    */
   protected boolean shouldStartDrag(MotionEvent ev) {
      float y = ev.getY();
      return Math.abs(mTouchDownY - y) > mDragDistance;
   }

   protected float getTouchDownX() {
      return mTouchDownX;
   }

   protected float getTouchDownY() {
      return mTouchDownY;
   }

   @Override
   public void scrollToEndSmoothly() {
      // Animated and immediate, unlike scrollToEnd, which waits for the next layout.
      fullScroll(View.FOCUS_RIGHT);
   }

   public void scrollToStartSmoothly() {
      fullScroll(View.FOCUS_LEFT);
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
      // draw fixed background over current background

      if (mFixedBackground != null) {
         int w = getMeasuredWidth();
         int l = getScrollX();
         int mod = mFixedBackground.getIntrinsicWidth();

         // The drawable covers exactly the visible area. For example, scrollX 250 and intrinsic
         // width 100 give offset 50, bounds 50..50+w and a translation of 200, so it lands at
         // 250..250+w in content coordinates.
         int bgOffset = l % mod;

         mFixedBackground.setBounds(bgOffset, 0, bgOffset + w, getMeasuredHeight());

         // Saving and restoring keeps the translation from affecting super.onDraw.
         canvas.save(Canvas.MATRIX_SAVE_FLAG);
         canvas.translate(l - bgOffset, 0);
         mFixedBackground.draw(canvas);
         canvas.restore();
      }
      super.onDraw(canvas);
   }

   @Override
   public void setFixedBackground(Drawable fixedBackground) {
      // View groups skip onDraw by default. Enabling drawing makes the fixed background paint.
      setWillNotDraw(false);
      this.mFixedBackground = fixedBackground;
   }

   @Override
   public void setPaddingLayout(int left, int top, int right, int bottom) {
      // The padding goes on the inner group, not on the scroll view itself.
      getModview().getViewGroup().setPadding(left, top, right, bottom);
   }

   @Override
   public void scrollToNextOnLayout(int x, int y) {
      // Applied on the next layout of the inner group, clamped to its measured size.
      mScrollToInLayout = new Point(x, y);
   }

   @Override
   public void scrollTo(int x, int y) {
      super.scrollTo(x, y);
   }
}
