/*
 * A vertically scrolling grid widget that hosts a MVGridVertFixedSize as content, wrapped in a
 * ViewCenter that centers it horizontally as the ScrollView's single child, and forwards sizing,
 * padding, gravity and adapter calls to it. Every size or scroll change reports the visible
 * rectangle, in content coordinates, to the grid. Touch events pass through the gesture handler
 * and an optional touch listener, are forwarded to the content with translated coordinates, and a
 * horizontal move past the drag distance turns the gesture into a drag start. Press, select,
 * click, double-click and long-press handlers are registered on both the grid and the gesture
 * handler; the non-press handlers are built on the press handler, which is created first whenever
 * it is missing.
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
import android.widget.ScrollView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDDragStartable;
import de.brilaro.android.core.ui.dnd.DnDOnDragStartListener;
import de.brilaro.android.core.ui.mvw.MGestureEventHandler;
import de.brilaro.android.core.ui.mvw.MVBasic;
import de.brilaro.android.core.ui.mvw.MVGridVertFixedSize;
import de.brilaro.android.core.ui.mvw.ModularViewGroup;
import de.brilaro.android.core.ui.mvw.modlay.MLGridVertFixedSize;
import de.brilaro.android.core.ui.mvw.modlay.ModularLayout;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHDoubleClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHLongPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHSelected;

public class MVW_GridVertFixedSize extends ScrollView
                                   implements MVW_BasicScrollList, DnDDragStartable
{
   /**
    * Each state handler is null while its behaviour is off; the setChildrenXxx methods create,
    * register, unregister and null them.
    */
   private MCSHPressed                  mPressedHandler       = null;
   private MCSHSelected                 mSelectedHandler      = null;
   private MCSHClicked                  mClickedHandler       = null;
   private MCSHDoubleClicked            mDoubleClickedHandler = null;
   private MCSHLongPressed              mLongPressedHandler   = null;

   private MGestureEventHandler         mGestureEventHandler;
   private DnDOnDragStartListener       mDragStartListener;

   /**
    * Set once a move has crossed the drag distance; from then until ACTION_UP or ACTION_CANCEL,
    * events are not handed to the ScrollView.
    */
   private boolean                      mIsDragging           = false;

   /**
    * Position of the last ACTION_DOWN in this view's coordinates, used by shouldStartDrag.
    */
   private float                        mTouchDownX, mTouchDownY;

   /**
    * Horizontal distance in pixels a move must cover from the down position before a drag starts;
    * 80dip by default.
    */
   private int                          mDragDistance;

   private MVGridVertFixedSize          mMVG;
   /**
    * Pending scroll target, applied and cleared by the grid's layout listener after the next
    * layout pass.
    */
   private Point                        mScrollToInLayout;
   /**
    * When true, a down event that the ScrollView intercepts is still delivered to the content.
    */
   private boolean                      mDispatchTochDownEventsWhileIntercepting = true;
   private View.OnTouchListener         mOnTouchListener;
   /**
    * Drawable painted behind the content in onDraw, shifted with the scroll offset.
    */
   private Drawable                     mFixedBackground;



   public MVW_GridVertFixedSize(final Context context)
   {
      super(context);
      init();
   }

   public MVW_GridVertFixedSize(final Context context, final AttributeSet attrs)
   {
      super(context, attrs);
      init();
   }

   public MVW_GridVertFixedSize(final Context context, final AttributeSet attrs, final int defStyle)
   {
      super(context, attrs, defStyle);
      init();
   }

   /**
    * Initializes the internal data structures
    */
   private final void init()
   {
      // 80dip is converted once here; subclasses can change it through setDragDistance.
      mDragDistance = UIProperties.dipToPix(80f);

      mGestureEventHandler = new MGestureEventHandler(getContext());
      // add to tree as first
      mMVG = new MVGridVertFixedSize(getContext());
      // The ScrollView gets exactly one child, the centering wrapper, which holds the grid's view
      // group.
      addView(new ViewCenter(mMVG.getViewGroup()));

      mMVG.setOnClearListener(new MVBasic.OnClearListener()
      {
         @Override
         public void onClear()
         {
            // When the grid is cleared, the stored pressed, selected, clicked and double-clicked
            // state is reset as well.
            clearStateHandler();
         }
      });
      mMVG.setOnLayoutListener(new MVBasic.OnLayoutListener()
      {

         @Override
         public void onLayout()
         {
            // The scroll is done after layout because the target may lie beyond the content height
            // known before layout; the field is nulled so the scroll happens only once.
            if (mScrollToInLayout != null)
            {
               scrollTo(mScrollToInLayout.x, mScrollToInLayout.y);
               mScrollToInLayout = null;
            }

         }
      });

   }

   public void setDesiredSize(final int columnWidth, final int rowHeight)
   {
      mMVG.setDesiredSize(columnWidth, rowHeight);
   }

   public void setDesiredColumnsCountAndRowHeight(final int columnsCount, final int rowHeight)
   {
      mMVG.setDesiredColumnsCountAndRowHeight(columnsCount, rowHeight);
   }

   public void setDesiredColumnsCountAndAspectRatio(final int columnsCount, final float aspectRatio)
   {
      mMVG.setDesiredColumnsCountAndAspectRatio(columnsCount, aspectRatio);
   }

   public void setDesiredColumnWidthAndAspectRatio(final int columnWidth, final float aspectRatio)
   {
      mMVG.setDesiredColumnWidthAndAspectRatio(columnWidth, aspectRatio);
   }

   public void setLayoutParams(final FrameLayout.LayoutParams params)
   {
      // The same params object goes to the grid and to this ScrollView.
      mMVG.setLayoutParams(params);
      super.setLayoutParams(params);
   }

   @Override
   public void setPaddingBetweenChildreen(final int padding)
   {
      mMVG.setPaddingBetweenChildren(padding);
   }

   @Override
   public int getPaddingBetweenChildren()
   {
      return this.mMVG.getPaddingBetweenChildren();
   }

   @Override
   public ModularViewGroup getModview()
   {
      return this.mMVG;
   }

   /**
    * We save the actual viewRect vor all children.
    */
   @Override
   protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
   {
      super.onSizeChanged(w, h, oldw, oldh);
      // The visible rectangle is the view size moved by the current scroll offset, e.g. scroll (0,
      // 300) and size 480x800 give (0, 300, 480, 1100).
      final int l = getScrollX();
      final int t = getScrollY();
      mMVG.setViewRect(l, t, l + w, t + h, 1);
   }

   @Override
   protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt)
   {
      super.onScrollChanged(l, t, oldl, oldt);

      // Only a real change of position updates the grid's view rectangle.
      if (l != oldl || t != oldt)
      {
         mMVG.setViewRect(l, t, l + getWidth(), t + getHeight(), 1);
      }
   }

   @Override
   public void setGravity(final int gravity)
   {
      mMVG.setGravity(gravity);
   }

   @Override
   public void setEnabled(final boolean enabled)
   {
      // The grid is enabled or disabled together with this view.
      this.mMVG.setEnabled(enabled);
      super.setEnabled(enabled);
   }

   @Override
   public boolean onTouchEvent(final MotionEvent ev)
   {
      boolean ret = true;
      // When disabled or not visible, no gesture processing happens and the method returns false.
      if (isEnabled() && getVisibility() == View.VISIBLE)
      {

         // process gestures
         mGestureEventHandler.onTouchEvent(ev);
         if (mOnTouchListener != null)
         {
            mOnTouchListener.onTouch(this, ev);
         }

         // now determine, if a dragg was performed. We support dragging, due to the
         // amazing sequence of pressing, holding an dragging as well
         switch (ev.getAction())
         {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
               mIsDragging = false;
               final float upX = ev.getX();
               final float upY = ev.getY();
               // Up and cancel go to the content in its own coordinates: x minus the group's left,
               // y plus the scroll offset minus its top, e.g. x=120, left=20 gives 100; y=50,
               // scrollY=400, top=0 gives 450. The location is restored afterwards so the
               // ScrollView sees the original event.
               ev.setLocation(upX - mMVG.getViewGroup().getLeft(), getScrollY() + upY - mMVG.getViewGroup().getTop());
               this.mMVG.getViewGroup().dispatchTouchEvent(ev);
               ev.setLocation(upX, upY);
               break;
            default:
               // During a drag the event is consumed here and not passed to the content or the
               // ScrollView.
               if (mIsDragging)
               {
                  ret = true;
               }
               else
               {
                  if (ev.getAction() == MotionEvent.ACTION_DOWN)
                  {
                     mTouchDownX = ev.getX();
                     mTouchDownY = ev.getY();
                     // The down position is stored before onTouchDown so subclasses can read it
                     // through getTouchDownX and getTouchDownY.
                     onTouchDown(ev);
                  }
                  else
                  {
                     // Any other action, including move, is first tested as a drag start against
                     // the stored down position.
                     final boolean shouldDragStart = shouldStartDrag(ev);
                     if (shouldDragStart)
                     {
                        if (!mIsDragging)
                        {
                           if (mDragStartListener != null)
                           {
                              mDragStartListener.startAsDrag(ev);
                           }
                           // Turning the event into a cancel makes the ScrollView end its own
                           // scroll tracking; the event object stays a cancel after this call
                           // returns.
                           ev.setAction(MotionEvent.ACTION_CANCEL);
                           super.onTouchEvent(ev);
                        }
                        // Since the flag is now set, the final super call is skipped for this
                        // event and for the rest of the gesture.
                        mIsDragging = true;
                        ret = true;
                     }
                     else if (ev.getAction() == MotionEvent.ACTION_MOVE)
                     {
                        // forward move events to the content, relative to its position

                        final float x = ev.getX();
                        final float y = ev.getY();

                        // A move that does not start a drag is translated into content
                        // coordinates, dispatched, and put back for the ScrollView.
                        ev.setLocation(x - mMVG.getViewGroup().getLeft(), getScrollY() + y - mMVG.getViewGroup().getTop());
                        this.mMVG.getViewGroup().dispatchTouchEvent(ev);
                        ev.setLocation(x, y);

                     }
                  }
               }
               break;
         }

         if (!mIsDragging)
         {
            // Outside a drag, the ScrollView still handles the event for scrolling; the result is
            // ORed with true, so handled events always return true.
            ret |= super.onTouchEvent(ev);
         }

      }
      else
      {
         ret = false;
      }
      return ret;
   }

   @Override
   public boolean onInterceptTouchEvent(final MotionEvent ev)
   {
      // The ScrollView decides on interception; this method only adds the forwarding of the down
      // event.
      final boolean intercepted = super.onInterceptTouchEvent(ev);
      if (mDispatchTochDownEventsWhileIntercepting)
      {
         // When the ScrollView takes the gesture at ACTION_DOWN, the content would not see the
         // down, so it is dispatched to the grid in translated coordinates so press state can
         // start.
         if (intercepted && ev.getAction() == MotionEvent.ACTION_DOWN)
         {
            final float x = ev.getX();
            final float y = ev.getY();

            ev.setLocation(x - mMVG.getViewGroup().getLeft(), getScrollY() + y - mMVG.getViewGroup().getTop());
            this.mMVG.getViewGroup().dispatchTouchEvent(ev);
            ev.setLocation(x, y);
         }

      }
      return intercepted;
   }

   @Override
   public void setChildrenPressable(final boolean pressable)
   {
      // Enabling is idempotent: an existing pressed handler is kept. Disabling removes it from the
      // grid and the gesture handler and nulls it.
      if (pressable)
      {
         if (mPressedHandler == null)
         {
            mPressedHandler = new MCSHPressed(mMVG);
            mMVG.addChildrenStateHandler(mPressedHandler);
            mGestureEventHandler.registerGestureListener(mPressedHandler);
         }
      }
      else
      {
         mMVG.removeChildrenStateHandler(mPressedHandler);
         mGestureEventHandler.unregisterGestureListener(mPressedHandler);
         mPressedHandler = null;
      }
   }

   @Override
   public void setChildrenSelectable(final boolean selectable)
   {
      // The selected handler is built with the pressed handler, so that one is created first if
      // missing.
      if (mPressedHandler == null)
      {
         setChildrenPressable(true);
      }

      if (selectable)
      {
         if (mSelectedHandler == null)
         {
            mSelectedHandler = new MCSHSelected(mMVG, mPressedHandler);
            mMVG.addChildrenStateHandler(mSelectedHandler);
            mGestureEventHandler.registerGestureListener(mSelectedHandler);

         }
      }
      else
      {
         mMVG.removeChildrenStateHandler(mSelectedHandler);
         mGestureEventHandler.unregisterGestureListener(mSelectedHandler);
         mSelectedHandler = null;
      }
   }

   @Override
   public void setChildrenClickable(final boolean clickable)
   {
      // The clicked handler also depends on the pressed handler and creates it on demand.
      if (mPressedHandler == null)
      {
         setChildrenPressable(true);
      }

      if (clickable)
      {
         if (mClickedHandler == null)
         {
            mClickedHandler = new MCSHClicked(mMVG, mPressedHandler);
            mMVG.addChildrenStateHandler(mClickedHandler);
            mGestureEventHandler.registerGestureListener(mClickedHandler);

         }
      }
      else
      {
         mMVG.removeChildrenStateHandler(mClickedHandler);
         mGestureEventHandler.unregisterGestureListener(mClickedHandler);
         mClickedHandler = null;
      }
   }

   @Override
   public void setChildrenDoubleClickable(final boolean doubleClickable)
   {
      // The double-clicked handler takes only the pressed handler and is registered as a
      // double-tap listener, not a gesture listener.
      if (mPressedHandler == null)
      {
         setChildrenPressable(true);
      }

      if (doubleClickable)
      {
         if (mDoubleClickedHandler == null)
         {
            mDoubleClickedHandler = new MCSHDoubleClicked(mPressedHandler);
            mMVG.addChildrenStateHandler(mDoubleClickedHandler);
            mGestureEventHandler.registerDoubleTabListener(mDoubleClickedHandler);

         }
      }
      else
      {
         mMVG.removeChildrenStateHandler(mDoubleClickedHandler);
         mGestureEventHandler.unregisterDoubleTabListener(mDoubleClickedHandler);
         mDoubleClickedHandler = null;
      }
   }

   @Override
   public void setChildrenLongPressable(final boolean longPressable)
   {
      // The long-pressed handler likewise needs the pressed handler to exist first.
      if (mPressedHandler == null)
      {
         setChildrenPressable(true);
      }

      if (longPressable)
      {
         if (mLongPressedHandler == null)
         {
            mLongPressedHandler = new MCSHLongPressed(mMVG, mPressedHandler);
            mMVG.addChildrenStateHandler(mLongPressedHandler);
            mGestureEventHandler.registerGestureListener(mLongPressedHandler);

         }
      }
      else
      {
         mMVG.removeChildrenStateHandler(mLongPressedHandler);
         mGestureEventHandler.unregisterGestureListener(mLongPressedHandler);
         mLongPressedHandler = null;
      }
   }

   @Override
   public View getPressedView()
   {
      // Reading the pressed view enables pressable children as a side effect, so the handler is
      // never null at the return.
      if (mPressedHandler == null)
      {
         setChildrenPressable(true);
      }
      return mPressedHandler.getPressedView();
   }

   @Override
   public View getLastPressedView()
   {
      if (mPressedHandler == null)
      {
         setChildrenPressable(true);
      }
      return mPressedHandler.getLastPressedView();
   }

   @Override
   public int getPressedPositionItem()
   {
      if (mPressedHandler == null)
      {
         setChildrenPressable(true);
      }
      return mPressedHandler.getPressedItemPosition();
   }

   @Override
   public View getSelectedView()
   {
      // Reading the selected view enables selectable children, and with them pressable children if
      // needed.
      if (mSelectedHandler == null)
      {
         setChildrenSelectable(true);
      }
      return mSelectedHandler.getSelectedView();
   }

   @Override
   public int getSelectedPositionItem()
   {
      if (mSelectedHandler == null)
      {
         setChildrenSelectable(true);
      }
      return mSelectedHandler.getSelectedItemPosition();
   }

   @Override
   public void setOnTouchListener(final View.OnTouchListener l)
   {
      // The listener is stored, not passed to View; onTouchEvent calls it for each event while the
      // view is enabled and visible.
      mOnTouchListener = l;
   }

   @Override
   public void registerOnDragStartListener(final DnDOnDragStartListener onDragStartListener)
   {
      mDragStartListener = onDragStartListener;
   }

   @Override
   public void unRegisterOnDragStartListener(final DnDOnDragStartListener onDragStartListener)
   {
      // Unregistering only takes effect for the listener currently registered; any other value is
      // ignored.
      if (onDragStartListener == mDragStartListener)
      {
         mDragStartListener = null;
      }
   }

   @Override
   public MCSHPressed getPressedHandler()
   {
      return mPressedHandler;
   }

   @Override
   public MCSHSelected getSelectedHandler()
   {
      return mSelectedHandler;
   }

   @Override
   public MCSHClicked getClickedHandler()
   {
      return mClickedHandler;
   }

   @Override
   public MCSHDoubleClicked getDoubleClickedHandler()
   {
      return mDoubleClickedHandler;
   }

   @Override
   public MCSHLongPressed getLongPressedHandler()
   {
      return mLongPressedHandler;
   }

   /*
    * We explicitly forward the OnGestureListener
    */
   @Override
   public void registerGestureListener(final GestureDetector.OnGestureListener l)
   {
      mGestureEventHandler.registerGestureListener(l);
   }

   public void unregisterGestureListener(final GestureDetector.OnGestureListener l)
   {
      mGestureEventHandler.unregisterGestureListener(l);
   }

   public void clearGestureListener()
   {
      mGestureEventHandler.clearListener();
   }

   @Override
   public boolean scrollToItemByPosition(final int pos, final boolean smoothScroll)
   {
      int scrollToTop;
      // The grid is asked for a view under pos; if one exists, the scroll centers it: top 1000,
      // viewport 600 and item height 200 give 1000 - 300 + 100 = 800.
      final View v = mMVG.findViewById(pos);
      if (v != null)
      {
         scrollToTop = v.getTop() - getMeasuredHeight() / 2 + v.getMeasuredHeight() / 2;
      }
      else
      {
         // If the item has no view, the grid layout gives the top and height of its row. The
         // method returns true on both paths.
         final ModularLayout<?> ml = mMVG.getLayoutCurrent();
         // This branch casts the current layout to MLGridVertFixedSize and uses its row height for
         // centering.
         final MLGridVertFixedSize lg = (MLGridVertFixedSize) ml;

         scrollToTop = lg.getSpecificItemTop(pos) - getMeasuredHeight() / 2 + lg.getRowHeight() / 2;

      }
      // The horizontal target is always 0; only the vertical position is scrolled.
      if (smoothScroll)
      {
         smoothScrollTo(0, scrollToTop);
      }
      else
      {
         scrollTo(0, scrollToTop);
      }

      return true;
   }

   @Override
   public View getThis()
   {
      return this;
   }

   @Override
   public Adapter getAdapter()
   {
      return mMVG.getAdapter();
   }

   @Override
   public void setAdapter(final Adapter ad)
   {
      mMVG.setAdapter(ad);
      // Setting a new adapter also requests a redraw.
      invalidate();
   }

   @Override
   public void setOnNewAdapterListener(final MVBasic.OnNewAdapterListener l)
   {
      mMVG.setOnNewAdapterListener(l);
   }

   protected void setDragDistance(final int dragDistance)
   {
      mDragDistance = dragDistance;
   }

   protected int getDragDistance()
   {
      return mDragDistance;
   }

   protected float getTouchDownX()
   {
      return mTouchDownX;
   }

   protected float getTouchDownY()
   {
      return mTouchDownY;
   }

   protected void onTouchDown(final MotionEvent ev)
   {
   }

   protected boolean shouldStartDrag(final MotionEvent ev)
   {
      final float x = ev.getX();
      // Only horizontal movement counts: a move 90px right of the down point exceeds the default
      // 80dip at density 1, and any x below 0, left of the view, starts a drag at once.
      final boolean distanceBigEnough = (x < 0) || Math.abs(mTouchDownX - x) > mDragDistance;

      return distanceBigEnough;
   }

   @Override
   public boolean shouldDelayChildPressedState()
   {
      // Returning false makes pressed state show at once instead of after the tap delay used in
      // scrolling containers.
      return false;
   }

   private void clearStateHandler()
   {
      // The long-pressed handler is not part of this reset.
      if (mPressedHandler != null)
      {
         mPressedHandler.clear();
      }
      if (mSelectedHandler != null)
      {
         mSelectedHandler.clear();
      }
      if (mClickedHandler != null)
      {
         mClickedHandler.clear();
      }
      if (mDoubleClickedHandler != null)
      {
         mDoubleClickedHandler.clear();
      }

   }

   @Override
   public void scrollToEnd()
   {
      // The grid's measured height is passed as target; the ScrollView's scrollTo limits it to the
      // scrollable range.
      scrollTo(0, mMVG.getMeasuredHeight());
   }

   @Override
   public void scrollToEndSmoothly()
   {
      // fullScroll animates to the bottom of the content.
      fullScroll(View.FOCUS_DOWN);
   }

   public void scrollToStartSmoothly()
   {
      fullScroll(View.FOCUS_UP);
   }

   @Override
   public void scrollToStart()
   {
      scrollTo(0, 0);
   }

   @Override
   protected void onDraw(final Canvas canvas)
   {
      // The background stays in view while scrolling: with scrollY 250 and image height 100,
      // startOff is 50, bounds start at 50, and translating by 200 places the drawable's top at y
      // 250, the top of the visible area.
      if (mFixedBackground != null)
      {
         final int top = getScrollY();
         final int height = getMeasuredHeight();

         final int imageHeight = mFixedBackground.getIntrinsicHeight();
         final int startOff = top % imageHeight;

         mFixedBackground.setBounds(0, startOff, getMeasuredWidth(), startOff + height);


         canvas.save(Canvas.MATRIX_SAVE_FLAG);
         canvas.translate(0, top - startOff);
         mFixedBackground.draw(canvas);
         canvas.restore();
      }

      super.onDraw(canvas);
   }

   @Override
   public void setFixedBackground(final Drawable drawable)
   {
      // Drawing is turned on so onDraw runs for this ViewGroup.
      setWillNotDraw(false);
      mFixedBackground = drawable;
   }

   /**
    * Measures the content with this view's own specs and places it centered horizontally at the
    * top.
    */
   private class ViewCenter extends ViewGroup
   {
      private final View mViewContent;

      public ViewCenter(final View contentView)
      {
         super(contentView.getContext());
         mViewContent = contentView;
         addView(contentView);
      }

      @Override
      protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
      {

         final int myWidth = getMeasuredWidth();
         // The left edge centers the content, e.g. width 1000 and content 800 give a left of 100.
         final int childLeft = myWidth / 2 - mViewContent.getMeasuredWidth() / 2;
         mViewContent.layout(childLeft, 0, childLeft + mViewContent.getMeasuredWidth(), mViewContent.getMeasuredHeight());

      }

      @Override
      protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
      {
         final int myWidth = MeasureSpec.getSize(widthMeasureSpec);
         final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
         mViewContent.measure(widthMeasureSpec, heightMeasureSpec);
         int exactOrContnets;
         // With an exact width the wrapper takes that width so centering has room; otherwise it
         // wraps the content width. Its height is always the content height, which the ScrollView
         // scrolls.
         if (widthMode == MeasureSpec.EXACTLY)
         {
            exactOrContnets = myWidth;
         }
         else
         {
            exactOrContnets = mViewContent.getMeasuredWidth();
         }
         setMeasuredDimension(exactOrContnets, mViewContent.getMeasuredHeight());
      }
   }

   @Override
   public void setPaddingLayout(final int left, final int top, final int right, final int bottom)
   {
      // Padding goes to the grid's view group, not to this ScrollView, so it scrolls with the
      // content.
      getModview().getViewGroup().setPadding(left, top, right, bottom);
   }

   @Override
   public void scrollToNextOnLayout(final int x, final int y)
   {
      // The point is consumed once, by the grid's layout listener after the next layout.
      mScrollToInLayout = new Point(x, y);
   }

   public int getPaddingLayoutLeft()
   {
      // The padding getters read the grid's view group, matching setPaddingLayout.
      return getModview().getViewGroup().getPaddingLeft();
   }

   public int getPaddingLayoutTop()
   {
      return getModview().getViewGroup().getPaddingTop();
   }

   public int getPaddingLayoutRight()
   {
      return getModview().getViewGroup().getPaddingRight();
   }


   public int getPaddingLayoutBottom()
   {
      return getModview().getViewGroup().getPaddingBottom();
   }

}
