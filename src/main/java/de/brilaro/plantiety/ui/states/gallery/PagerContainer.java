/*
 * Wraps a ViewPager in a frame that it fills, and lets neighbouring pages draw beyond the pager's
 * bounds. The container listens to page changes and invalidates itself on each scroll step while a
 * scroll is in progress. On the first measure, or when the view flips between portrait and
 * landscape, it measures the pager to its own size and passes the orientation and size to the
 * gallery adapter. setAdapter must run before the first measure pass, because onMeasure uses the
 * stored adapter.
 */
package de.brilaro.plantiety.ui.states.gallery;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import de.brilaro.android.core.api.API;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.plantiety.ui.adapter.PagerAdapterGallery;

public class PagerContainer extends FrameLayout implements
		ViewPager.OnPageChangeListener {
	private PagerAdapterGallery mAdapter;
	boolean mNeedsRedraw = false;

	private Point mCenter = new Point();
	private Point mInitialTouch = new Point();

	private boolean mFirstTime = true, mLandscape;
	private ViewPager mPager;

	public PagerContainer(Context context) {
		super(context);
		init();
	}

	private void init() {
		mPager = new ViewPager(getContext());

		mPager.setPageMargin(UIProperties.GetMargin());
		mPager.setOnPageChangeListener(this);

		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER;
		addView(mPager, lp);
		// The click threshold is 30 dip converted to pixels, so it grows with screen density.
		CLICK_ACTION_THRESHHOLD = UIProperties.dipToPix(30);

		// let neighbouring pages draw outside the pager bounds
		setClipChildren(false);
		mPager.setClipChildren(false);

		if (API.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	public ViewPager getViewPager() {
		return mPager;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mCenter.x = w / 2;
		mCenter.y = h / 2;
	}

	/**
	 * Returning false leaves touches that reach the container unconsumed, so they go back to the
	 * parent.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}

	/**
	 * Counts a gesture as a click when neither axis moves more than the threshold. For example,
	 * with a 60 px threshold, a move from (10,10) to (50,70) covers 40 and 60, neither of which is
	 * greater, so it counts as a click.
	 */
	private boolean isAClick(float startX, float endX, float startY, float endY) {
		float differenceX = Math.abs(startX - endX);
		float differenceY = Math.abs(startY - endY);
		return !(differenceX > CLICK_ACTION_THRESHHOLD || differenceY > CLICK_ACTION_THRESHHOLD);
	}

	private int CLICK_ACTION_THRESHHOLD;
	private float startX;
	private float startY;

	private int previousState;
	private int currentState;

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		if (mNeedsRedraw)
			invalidate();
	}

	@Override
	public void onPageSelected(int position) {

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		
		int w, h;
		w = MeasureSpec.getSize(widthMeasureSpec);
		h = MeasureSpec.getSize(heightMeasureSpec);

		final boolean isLandscape =w>h;
		
        // mLandscape starts false, so a first portrait measure records no change and only
        // mFirstTime triggers the pass. A later change from 1080x1920 to 1920x1080 flips the flag
        // and measures again.
        boolean changeOrientation = false; 
        if((isLandscape && !mLandscape) || (!isLandscape &&  mLandscape))
        {
        	mLandscape = isLandscape;
        	changeOrientation = true;
        }
		
		if (mFirstTime || changeOrientation) {
			int wSpec, hSpec;
			if (isLandscape) {
				wSpec = MeasureSpec.makeMeasureSpec(w,
						MeasureSpec.EXACTLY);
				hSpec = MeasureSpec.makeMeasureSpec(h,
						MeasureSpec.EXACTLY);
			} else {
				wSpec = MeasureSpec.makeMeasureSpec(w,
						MeasureSpec.EXACTLY);
				hSpec = MeasureSpec.makeMeasureSpec(h,
						MeasureSpec.EXACTLY);
			}

			mPager.measure(wSpec, hSpec);
			mAdapter.setLandscape(isLandscape, mPager.getMeasuredWidth(),
					mPager.getMeasuredHeight());
			mFirstTime = false;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Redraw stays on while the pager is dragging or settling, and stops once it is idle.
		mNeedsRedraw = (state != ViewPager.SCROLL_STATE_IDLE);

		int currentPage = mPager.getCurrentItem();
		if (currentPage == mPager.getAdapter().getCount() - 1 || currentPage == 0) {
			previousState = currentState;
			currentState = state;
		}
	}

	public void setAdapter(PagerAdapter pagerAdapter) {
		if(mPager!=null){
			mAdapter = (PagerAdapterGallery) pagerAdapter;
			mPager.setAdapter(pagerAdapter);

			// The off-screen limit is a third of the item count at the time of this call; for
			// example, 10 items keep 3 pages on each side. The limit is not updated later.
			mPager.setOffscreenPageLimit(pagerAdapter.getCount()/3);
		}
	}

}
