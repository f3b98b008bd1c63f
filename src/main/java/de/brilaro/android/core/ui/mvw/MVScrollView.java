/*
 * Scrolls its first child inside a ViewGroup by routing touches to a touch detector that drives a
 * scroll dynamics object. Every constructor calls init(), which creates the dynamics and then the
 * detector and connects them. onMeasure lets the child grow without limit along the scroll axis
 * and fits it to the parent on the other axis. onLayout places the child at the padding origin and
 * sets the dynamics' min and max positions from child size, view size and scroll paddings. stop,
 * snapTo and offsetDynamics forward to the detector.
 */
package de.brilaro.android.core.ui.mvw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.physics.Dynamics;
import de.brilaro.android.core.ui.physics.ITouchDetector;
import de.brilaro.android.core.ui.physics.SimpleDynamics;
import de.brilaro.android.core.ui.physics.TouchDetector;
import de.brilaro.core.log.Log;

/**
 * A Scroll View performs all the scrolling routines. Scroll paddings will bound the 
 * view.
 */
public class MVScrollView extends ViewGroup implements ITouchDetector.TouchListener {
	/**
	 * The layout supports only vertical orientation
	 */
	public final static int LAYOUTMODE_VERTICAL=0;
	/** 
	 * The layout supports only horizontal orientation
	 */
	public final static int LAYOUTMODE_HORIZONTAL=1;
	/** 
	 * The layout supports horizontal and vertical orientation
	 */
	public final static int LAYOUTMODE_VERTICAL_AND_HORIZONTAL=2;
	
	private Dynamics mDynamics;
	private ITouchDetector mTouchDetector;
	/**
	 * Null until setMinimumWidth or setMinimumHeight is called; onMeasure enforces a minimum only
	 * when the field is non-null.
	 */
	private Integer mMinWidth;
	private Integer mMinHeight;
	
	/**
	 * 0 equals LAYOUTMODE_VERTICAL, so a new view scrolls vertically.
	 */
	private int mLayoutMode = 0;
	
	/**
	 * These are read in onLayout, so new values take effect at the next layout pass.
	 */
	private int mScrollPaddingLeft;
	private int mScrollPaddingTop;
	private int mScrollPaddingRight;
	private int mScrollPaddingBottom;
	
	public MVScrollView(Context context) {
		super(context);
		init();
	}
	
	public MVScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public MVScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Set layout mode: {@link #LAYOUTMODE_HORIZONTAL}
	 * or {@link #LAYOUTMODE_VERTICAL}
	 * or {@link #LAYOUTMODE_VERTICAL_AND_HORIZONTAL}
	 * @param layoutmode
	 */
	@Override
	public void setLayoutMode(int  layoutmode) {
		// Only stores the mode. onMeasure, onLayout and snapTo read it on their next run, while
		// the detector built in init() keeps the axis it was created with.
		mLayoutMode = layoutmode;
	}
	
	/** initialize the scroll dynamics and touch detector */
	public void init() {
		// Dynamics are created first because the detector is handed them on the next lines.
		mDynamics = createDynamics();
		mTouchDetector = createTouchDetector();
		mTouchDetector.setDynamics(mDynamics);
		mTouchDetector.setScrollAlways(true);		
	}
	
	public void offsetDynamics(int offset) {
		Log.d(getClass(), "### offset dyn: "+offset);
		mTouchDetector.offsetDynamics(offset);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Only the first child is measured and laid out; any other children get no bounds.
		if(getChildCount()>0) {		
			View v = getChildAt(0);
			
			// The child always sits at the padding origin; the scroll offset is left to the
			// dynamics rather than applied here.
			v.layout(
					getPaddingLeft(),getPaddingTop(),
					getPaddingLeft()+v.getMeasuredWidth(),
					getPaddingTop()+v.getMeasuredHeight()
					);
			
			switch(mLayoutMode) {
				case LAYOUTMODE_VERTICAL :
					// Example: scroll padding top 20, bottom 30, child 1000 px tall, view 400 px
					// tall gives max 20 and min -1000+400-30 = -630.
					mDynamics.setMaxPosition(mScrollPaddingTop);
					mDynamics.setMinPosition(-v.getMeasuredHeight()+getHeight()-mScrollPaddingBottom);
					break;
				// Same bounds on the x axis, using width and the left and right scroll paddings.
				case LAYOUTMODE_HORIZONTAL :
					mDynamics.setMaxPosition(mScrollPaddingLeft);
					mDynamics.setMinPosition(-v.getMeasuredWidth()+getWidth()-mScrollPaddingRight);
					break;
			}

		}		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Without a child, the default ViewGroup measuring applies.
		if(getChildCount()<=0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			int _w = MeasureSpec.getSize(widthMeasureSpec);
			int _h = MeasureSpec.getSize(heightMeasureSpec);
			int _wM = MeasureSpec.getMode(widthMeasureSpec);
			int _hM = MeasureSpec.getMode(heightMeasureSpec);
			
			int wSpec = 0;
			int hSpec = 0;
			
			// Any other mode leaves both specs at 0, which MeasureSpec reads as UNSPECIFIED with
			// size 0.
			switch(mLayoutMode) {
				case LAYOUTMODE_VERTICAL :
					// The cross axis keeps the parent's mode, with padding subtracted from the
					// size.
					switch(_wM) {
						case MeasureSpec.EXACTLY: 
							wSpec = MeasureSpec.makeMeasureSpec(_w - getPaddingLeft() - getPaddingRight(), 
								MeasureSpec.EXACTLY);
							break;
						case MeasureSpec.AT_MOST:
							wSpec = MeasureSpec.makeMeasureSpec(_w - getPaddingLeft() - getPaddingRight(), 
								MeasureSpec.AT_MOST);							
							break;
						default :
							wSpec = MeasureSpec.makeMeasureSpec(_w - getPaddingLeft() - getPaddingRight(), 
									MeasureSpec.UNSPECIFIED);
							break;								
					}	
					// The scroll axis is UNSPECIFIED so the child can report its full content
					// height.
					hSpec = MeasureSpec.makeMeasureSpec(_h, MeasureSpec.UNSPECIFIED);
					break;
				case LAYOUTMODE_HORIZONTAL :
					switch(_hM) {
						case MeasureSpec.EXACTLY: 
							hSpec = MeasureSpec.makeMeasureSpec(_h - getPaddingTop() - getPaddingBottom(), 
								MeasureSpec.EXACTLY);
							break;
						case MeasureSpec.AT_MOST:
							hSpec = MeasureSpec.makeMeasureSpec(_h - getPaddingTop() -getPaddingBottom(), 
									MeasureSpec.AT_MOST);							
							break;
						default :
							hSpec = MeasureSpec.makeMeasureSpec(_h - getPaddingTop() -getPaddingBottom(), 
									MeasureSpec.UNSPECIFIED);
							break;
							
					}
					wSpec = MeasureSpec.makeMeasureSpec(_w, MeasureSpec.UNSPECIFIED);
					break;
			}
			
			View v = getChildAt(0);
			v.measure(wSpec, hSpec);
			
			Integer minW = null;
			Integer minH = null;
			
			// The minimum is capped at the available width. Example: minimum 500, _w 400, padding
			// 20+20 gives 360; a child measured at 300 is then forced to exactly 360.
			if(mMinWidth != null) {
				minW = Math.min(mMinWidth, _w - getPaddingLeft() - getPaddingRight());
				if(minW > v.getMeasuredWidth())
					wSpec=MeasureSpec.makeMeasureSpec(minW,MeasureSpec.EXACTLY);
				else 
					minW = null;
			}
			
			if(mMinHeight != null) {
				minH = Math.min(mMinHeight, _h - getPaddingTop() - getPaddingBottom());
				if(minH > v.getMeasuredHeight())
					hSpec=MeasureSpec.makeMeasureSpec(minH,MeasureSpec.EXACTLY);
				else
					minH = null;
			}
			
			// The child is measured a second time only when a minimum actually enlarged it.
			if(minW != null || minH !=null)
				v.measure(wSpec, hSpec);
								
			int w;
			// AT_MOST wraps the child plus padding but never exceeds the offered size. Example:
			// child 1000, padding 10+10, _h 800 gives 800.
			switch(_wM) {
				case MeasureSpec.AT_MOST:
					w=Math.min(_w, v.getMeasuredWidth() + getPaddingLeft() + getPaddingRight());
					break;
				case MeasureSpec.EXACTLY:
					w=_w;
					break;
				default:
					w = v.getMeasuredWidth() + getPaddingLeft()+ getPaddingRight();
					break;
			}
			
			int h;
			switch(_hM) {
				case MeasureSpec.AT_MOST:
					h=Math.min(_h, v.getMeasuredHeight() + getPaddingTop() + getPaddingBottom());
					break;
				case MeasureSpec.EXACTLY:
					h=_h;
					break;
				default:
					h = v.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
					break;
			}
			
			setMeasuredDimension(w,h);
			
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch goes to the detector, and its return value decides whether the event is
		// consumed.
		return mTouchDetector.onTouch(this, event);
	}
	
	/**
	 * Creates a new touch detector. This will be used commonly to adjust
	 * the orientation (x, y) of scrolling
	 * @return created instance, null if the layout mode is neither vertical nor horizontal
	 */
	protected ITouchDetector createTouchDetector() {
		// Only the vertical and horizontal modes produce a detector; any other mode returns null.
		ITouchDetector td=null;
		switch(mLayoutMode) {
			case LAYOUTMODE_VERTICAL :
				td = new TouchDetector(this, this, TouchDetector.LAYOUTMODE_VERTICAL);
				break;
			case LAYOUTMODE_HORIZONTAL :
				td = new TouchDetector(this, this, TouchDetector.LAYOUTMODE_HORIZONTAL);
				break;
		}
		return td;
	}
	
	
	/**
	 * Creates the presupposed scroll dynamics, per default a {@link SimpleDynamics}
	 * is used.
	 * @return dynamics instance, never null
	 */
	protected Dynamics createDynamics() {
		// Called from init() during construction, so an override runs before a subclass's own
		// fields are initialised.
		return new SimpleDynamics(getContext(), 0.6f, 5f);	
	}
	
	/**
	 * Only stores the values; onLayout applies them.
	 */
	public void setScrollPadding(int left, int top, int right, int bottom) {
		mScrollPaddingLeft = left;
		mScrollPaddingTop = top;
		mScrollPaddingRight = right;
		mScrollPaddingBottom = bottom;
	}
		
	/**
	 * The detector reports gestures through these hooks, which do nothing here.
	 */
	@Override
	public void TD_clickAt(int x, int y) {
		
	}

	@Override
	public boolean TD_longClickAt(int x, int y) {		
		return false;
	}


	@Override
	public void TD_downAt(int x, int y) {
		
	}

	@Override
	public void TD_upAt(int x, int y) {
		
	}
	@Override
	public void TD_onImmediateTouch(float xVelocity, float yVelocity) {
		
	}
	@Override
	public void TD_onLateTouch(float xVelocity, float yVelocity) {
		
	}

	@Override
	public void TD_onFling(float xVelocity, float yVelocity) {
		
	}

	@Override
	public void TD_onIdle() {
		
	}
	
	public void stop() {
		mTouchDetector.stop();
	}
	
	public void snapTo(int x, int y) {
		// Running motion is stopped before the snap. Only the coordinate on the scroll axis is
		// passed on, and other modes just stop.
		stop();
		
		switch(mLayoutMode) {
			case LAYOUTMODE_HORIZONTAL:
				mTouchDetector.snapTo(x);
				break;
			case LAYOUTMODE_VERTICAL:
				mTouchDetector.snapTo(y);
				break;				
		}
	}
	
	public int getScrollPaddingTop() {
		return mScrollPaddingTop;
	}
	
	public int getScrollPaddingBottom() {
		return mScrollPaddingBottom;
	}
	
	public int getScrollPaddingLeft() {
		return mScrollPaddingLeft;
	}
	
	public int getScrollPaddingRight() {
		return mScrollPaddingRight;
	}
	
	@Override
	public void setMinimumWidth(int minWidth){
		super.setMinimumWidth(minWidth);
		// Kept as a nullable field so onMeasure can tell whether a minimum was set.
		mMinWidth=minWidth;
	}
	
	@Override
	public void setMinimumHeight(int minHeight) {
		super.setMinimumHeight(minHeight);
		mMinHeight=minHeight;
	}

}
