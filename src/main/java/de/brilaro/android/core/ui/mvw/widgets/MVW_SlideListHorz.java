package de.brilaro.android.core.ui.mvw.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.mvw.MGestureEventHandler;
import de.brilaro.android.core.ui.mvw.MVListHorz;
import de.brilaro.android.core.ui.mvw.MVScrollView;
import de.brilaro.android.core.ui.mvw.modlay.MLListHorz;
import de.brilaro.android.core.ui.mvw.modlay.ModularLayout;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHSelected;
import de.brilaro.android.core.ui.physics.Dynamics;
import de.brilaro.android.core.ui.physics.SimpleDynamics;

/**
 * - MVW_SlideListHorz:
 * <p/>
 * a widget container that is at least MVScrollView and contains a MVViewGroup which is a horizontal list-
 * layouted ModularView
 * <p/>
 * *actually geht nur Views, keine ViewGroups*
 */
public class MVW_SlideListHorz extends MVScrollView {
    private MVListHorz mMVG; // hier darf eigentlich nur MVListHORZ eingesetzt werden;
    private MGestureEventHandler mGestureEventHandler;
    private MCSHSelected mSelectedHandler;
    private int mPositionOfSelectedChild;
    private int mLastSelectedViewPosition;
    private SlideListHorzListener mListener;
    private Drawable mFixedBackground;
    /**
     * constructor
     * @param context
     */
    public MVW_SlideListHorz(Context context) {
        super(context);
    }

    @Override
    public void init(){
        setLayoutMode(1);
         
        super.init();
        
        // A ViewGroup skips onDraw by default. Clearing this flag lets the fixed background be
        // painted there.
        setWillNotDraw(false);
        
        Context context = getContext();

        mMVG = new MVListHorz(context);
        mMVG.getLayoutCurrent().setLoadingChildrenLazy(true); // this is a workaround for the moment
        addView(mMVG.getViewGroup());
        mMVG.setGravity(Gravity.CENTER);
        mMVG.setPaddingBetweenChildren(UIProperties.dipToPix(10));
        // The click and selection handlers below are built on this pressed handler, so it has to
        // be created first.
        final MCSHPressed pressedHandler = new MCSHPressed(mMVG);
                
                mMVG.addChildrenStateHandler(pressedHandler);
        
        mGestureEventHandler = new MGestureEventHandler(context);
        mGestureEventHandler.registerGestureListener(pressedHandler);
        
        final MCSHClicked clickedHandler = new MCSHClicked(mMVG, pressedHandler);
        
        mMVG.addChildrenStateHandler(clickedHandler);
        mGestureEventHandler.registerGestureListener(clickedHandler);
        
        clickedHandler.registerListner(new MCSHClicked.MCSHClickedListener(){
            @Override
            public void onClicked(final int position) {
                final View v = clickedHandler.getLastClickedView();

                if (v != null) {
                    // onItemClicked fires only when the click hits the item that is already
                    // selected. Any clicked item is then centred.
                    if (position == getPositionOfSelectedChild()&&mListener!=null)
                        mListener.onItemClicked(position);
                    
                    // The snap is posted so that it runs after the current touch event has been
                    // handled.
                    post(new Runnable(){
                        @Override
                        public void run() {
                            snapToChild(v);
                        }
                    });
                } 
            }

        });
        
        mSelectedHandler = new MCSHSelected(mMVG, pressedHandler);
        mMVG.addChildrenStateHandler(mSelectedHandler);
        
        selectChild(0);
    }

    /**
     * Set on ACTION_DOWN. Cleared by selectChild and by the first fling handled after the touch.
     */
    private boolean mFromUser = false;
    
    public void setFixedBackground(Drawable fixedBackground){
        setWillNotDraw(false);
        mFixedBackground = fixedBackground;    
    }
    
    @Override
    protected void onDraw(Canvas canvas){
        if (mFixedBackground != null) {
            final int w = getMeasuredWidth();
            final int l = getScrollX();
            final int mod = mFixedBackground.getIntrinsicWidth();
            // The background moves with the content but repeats every intrinsic width, so only the
            // remainder of the scroll matters. Example: scrollX 250 and width 100 give an offset
            // of 50 and a translation of 200, so the drawable covers 250..250+w. The drawable
            // needs a nonzero intrinsic width.
            final int bgOffset = l % mod;
            
            mFixedBackground.setBounds(bgOffset, 0, bgOffset + w, getMeasuredHeight());

            // The translation is undone afterwards so the children draw in normal scroll
            // coordinates.
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.translate(l - bgOffset, 0);
            mFixedBackground.draw(canvas);
            canvas.restore();
        }
        
        super.onDraw(canvas);
    }
    
    
    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);
        int l = getScrollX();
        int t = getScrollY();
        // Keeps the inner list's view rectangle equal to the visible window, in scrolled
        // coordinates.
        mMVG.setViewRect(l, t, l + w, t + h, 1f);

    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // The inner group receives the same params object as this container.
        mMVG.setLayoutParams(params);
        super.setLayoutParams(params);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (l != oldl || t != oldt) {
            mMVG.setViewRect(l, t, l + getWidth(), t + getHeight(), 1f);
        }


    }

    public void setGravity(int gravity) {
        mMVG.setGravity(gravity);
    }

    

    
    
    public android.widget.Adapter getAdapter() {
        return mMVG.getAdapter();
    }

    public void setAdapter(Adapter adapter) {
        mMVG.setAdapter(adapter);
        // Makes the next onMeasure restore the selection against the new data.
        mScrollToStartPosition = true;
    }
    
    private Handler mHandle = new Handler(Looper.getMainLooper());
    private boolean mScrollToStartPosition = true;
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs once per adapter change and only when the adapter has items. The selection is
        // posted so it happens after this measure pass returns. It reuses the last selected
        // position, not 0.
        if((mScrollToStartPosition) && (getAdapter() != null) && (getAdapter().getCount() > 0)) {
            // FIXME: move Selection to left border of first Child from the beginning
            // FIXME: do not post here! (onMeasure has to return and position the Views)
            final int lastPosition = getAdapter().getCount() - 1;
            mHandle.post(new Runnable() {

                @Override
                public void run() {
                   selectChild(Math.min(mLastSelectedViewPosition, lastPosition)); 
                }
            });
            mScrollToStartPosition = false;

           
        }
    }

    /**
     * Returns the child whose centre is nearest the centre of the visible window, or null when
     * there are no children. On a tie the first child wins. Example: scrollX 300, width 400, and a
     * child with left 450 and width 100 give 450 + 50 - 300 = 200. That equals half the width, so
     * the distance is 0.
     */
    private View getChildClosestToCenter() {
        // enumerate all children and check which one(+width) has shortest distance to center of MVScrollView
        // center is not the center of this container cause scrolling could slip the container-center out of the
        // visible area

        // now we seek to distance between center of (getScrollX..getScrollX + Width ) and the center of a child

        int childCount = mMVG.getChildCount();

        View res = null;
        int distance = Integer.MAX_VALUE;

        int ch = getWidth() / 2;

        for (int i = 0; i < childCount; i++) {
            View c = mMVG.getChildAt(i);

            int p = c.getLeft() + c.getWidth() / 2 - getScrollX();

            int d = Math.abs(p - ch);

            if (d < distance) {
                distance = d;
                res = c;
            }

        }

        return res;
    }

    /**
     * works like getChildClosestToCenter: returns the position of the child that is the closest to the center
     * 
     * @return position
     */
    private int getPositionOfChildClosestToCenter() {
        // enumerate all children and check which one(+width) has shortest distance to center of MVScrollView
        // center is not the center of this container cause scrolling could slip the container-center out of the
        // visible area

        // now we seek to distance between center of (getScrollX..getScrollX + Width ) and the center of a child

        int childCount = mMVG.getChildCount();
        // Falls back to 0 when there are no children. The result is a child index in the inner
        // group, not a view id.
        int res = 0;
        int distance = Integer.MAX_VALUE;

        int ch = getWidth() / 2;

        for (int i = 0; i < childCount; i++) {
            View c = mMVG.getChildAt(i);

            int p = c.getLeft() + c.getWidth() / 2 - getScrollX();
            
            int d = Math.abs(p - ch);

            if (d < distance) {
                distance = d;
                res = i;
            }

        }

        return res;
    }

   
    /**
     * Returns false without moving at the last item. The adapter must be set.
     */
    public boolean selectNextChild(boolean smoothly) {
        boolean res = true;
        
        if (mPositionOfSelectedChild + 1 >= getAdapter().getCount())
            res = false;
        else
            selectChild(mPositionOfSelectedChild + 1, smoothly);
        
        return res;
    }
    
    /**
     * Returns false without moving at position 0.
     */
    public boolean selectPreviousChild(boolean smoothly) {
        boolean res = true;
        
        if (mPositionOfSelectedChild <= 0)
            res = false;
        else
            selectChild(mPositionOfSelectedChild - 1, smoothly);
        
        return res;
    }
    
    /**
     * Selects the specified Child on given position without animation and notifies the listener
     * with fromUser set to false
     * 
     * @param pos
     */
    public void selectChild(int pos){
        selectChild(pos, false);
    }
    
    public void selectChild(int pos, boolean smootly) {
        // Negative positions are ignored.
        if (pos >= 0) {
            // Programmatic selection always reports fromUser as false.
            mFromUser = false;
            mPositionOfSelectedChild = pos;
            mLastSelectedViewPosition = pos;
            ModularLayout<?> ml = mMVG.getLayoutCurrent();
            MLListHorz lv = (MLListHorz) ml; // by design we know that this View is of TYP MLListHorz
            
            // Both branches centre the item: scroll x = item left + half item width - half view
            // width, e.g. 500 + 100 - 200 = 400. snapTo takes the negated value.
            if (smootly)
                snapTo(-lv.getSpecificItemLeft(pos) - (lv.getCachedWidthOfChildren(pos, pos + 1) / 2)
                        + getWidth() / 2, 0);
            else
                scrollTo(
                        lv.getSpecificItemLeft(pos) + (lv.getCachedWidthOfChildren(pos, pos + 1) / 2) - getWidth() / 2,
                        0);
    
            dispatchOnItemChanged(pos, mFromUser);
        }
    }

    /*
     * selects the new childhandler and notifys the external observer
     */
    private void dispatchOnItemChanged(int pos, boolean fromUser){
        // The previous selection state is cleared before the new position is marked.
        mSelectedHandler.deselect();
        mSelectedHandler.selectByPositionItem(pos);
        
        if (mListener != null ) {
            mListener.onItemChanged(pos, mFromUser);
        }
    }
    
    // fancy methods to simplify api in accordance to getAdapter / setAdapter
    public int getPositionOfSelectedChild() {
        return mPositionOfSelectedChild;
    }

    

    private void snapToChild(View child) {
        // The view id is used as the adapter position, so each child's id must equal its position.
        mPositionOfSelectedChild = child.getId();
        
        snapTo(-child.getLeft() - (child.getWidth() / 2) + getWidth() / 2, 0);
        // mLastSelectedViewPosition is tracked whether or not a listener is set. A change is reported
        // only when the position differs.
        if (mLastSelectedViewPosition != child.getId()) 
            dispatchOnItemChanged(child.getId(), mFromUser);

        mLastSelectedViewPosition = child.getId();
    }

  

    @Override
    public void TD_onIdle() {
        super.TD_onIdle();

        // FIXME: should snap always at this point - but maybe small scroll-steps to reduce message load to View-Objects
        // the snap-rate should be adjusted "by showcase" here we have a dependency to the LAzyChildren ...

        View centerChild = getChildClosestToCenter();

        if (centerChild != null) {
            snapToChild(centerChild);
            if (mListener != null) {
                // snapToChild has already updated mLastSelectedViewPosition, so this check does
                // not report the same change twice.
                if (mLastSelectedViewPosition != centerChild.getId()) 
                    dispatchOnItemChanged(centerChild.getId(), mFromUser);
                
                mLastSelectedViewPosition = centerChild.getId();
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;

        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            mFromUser = true;
        }

        // The non-short-circuit OR makes both the gesture handler and the scroll view always
        // receive the event.
        handled |= mGestureEventHandler.onTouchEvent(event);

        return handled | super.onTouchEvent(event);
    }

    @Override
    protected Dynamics createDynamics() {
        // A snapping friction of 0 drops the carried velocity after every step, so each step moves
        // at 5 times the remaining distance per second. At dt 16 ms that covers 8% of the gap.
        return new SimpleDynamics(getContext(), 0.0f, 5.0f);
    }

    @Override
    public void TD_onFling(float xVelocity, float yVelocity) {
        super.TD_onFling(xVelocity, yVelocity);
        // Acts once per touch. Later flings without a new ACTION_DOWN do nothing.
        if (mFromUser) {
            mFromUser = false;
            int pos = getPositionOfChildClosestToCenter();
            
            View vl = mMVG.getChildAt(pos - 1);
            View v = mMVG.getChildAt(pos);
            View vr = mMVG.getChildAt(pos + 1);

            View snap = v;
            
            // Among the centred child and its neighbours, a positive velocity picks the one with
            // the smallest left edge; otherwise the one with the largest right edge. Neighbours at
            // the ends can be null.
            if(xVelocity > 0) {
                 if ((vl != null) && ( vl.getLeft() < snap.getLeft()) )
                     snap = vl;
                 
                 if ((vr != null) && ( vr.getLeft() < snap.getLeft()) )
                     snap = vr;
            }
            else {
                if ((vl != null) && ( vl.getRight() > snap.getRight()) )
                     snap = vl;
                 
                 if ((vr != null) && ( vr.getRight() > snap.getRight()) )
                     snap = vr;
            }
            
            if (snap != null) 
                snapToChild(snap);
        }
    }


    public void setListener(SlideListHorzListener l) {
        mListener = l;
    }

    public static interface SlideListHorzListener {

        void onItemClicked(int position);

        void onItemChanged(int position, boolean fromUser);
    }

}
