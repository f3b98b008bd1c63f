/*
 * Base for list layouts whose wrap size comes from content totals that a subclass computes.
 * measure first calls cacheSizes with the available content size, which is expected to fill
 * mCachedWidth and mCachedHeight, then picks the size per measure mode. onChildSizeChanged keeps
 * these totals current between measures, and clear resets them.
 */
package de.brilaro.android.core.ui.mvw.modlay;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.mvw.ModularViewGroup;

public abstract class MLList extends MLBasic<MLListLayoutParams> {
	/**
	 * Content totals behind the wrap size; clear sets them to zero and onChildSizeChanged adjusts
	 * them.
	 */
	protected int mCachedWidth;
	protected int mCachedHeight;
	protected int mWidth;
	protected int mHeight;
	protected int mPaddingInner;
	
	public MLList(ModularViewGroup mvg) {
		super(mvg);
		mCachedWidth = 0;
		mCachedHeight = 0;
		mWidth = 0;
		mHeight = 0;
		mPaddingInner = 0;
	}

	@Override 
	public void clear() {
		mCachedWidth = 0;
		mCachedHeight = 0;
	}
	
	@Override
	public void measure(int widthMeasureSpec, int heightMeasureSpec) {
		int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
		int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
		int w = MeasureSpec.getSize(widthMeasureSpec) - mPaddingLeft - mPaddingRight;
		int h = MeasureSpec.getSize(heightMeasureSpec) - mPaddingTop - mPaddingBottom;
		mWidth = -1;
		mHeight = -1;

		cacheSizes(w, h);

		if (modeWidth == MeasureSpec.EXACTLY) {
			mWidth = w;
		} else if (modeWidth == MeasureSpec.AT_MOST) {
			// The content size is capped at the available size and padding is added, e.g. w=300,
			// cached 420, paddings 8 and 8: 316.
			mWidth = Math.min(w, mCachedWidth) + mPaddingLeft + mPaddingRight;
		} else {
			mWidth = mCachedWidth + mPaddingLeft + mPaddingRight;
		}
		
		if (modeHeight == MeasureSpec.EXACTLY) {
			mHeight = h;
		} else if (modeHeight == MeasureSpec.AT_MOST) {
			mHeight = Math.min(h, mCachedHeight) + mPaddingTop + mPaddingBottom;
		} else {
			mHeight = mCachedHeight + mPaddingTop + mPaddingBottom;
		}
	}

	@Override
	public MLListLayoutParams createLayoutParams() {
		MLListLayoutParams result = new MLListLayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		return result;
	}

	@Override
	public MLListLayoutParams getLayoutParams(View child) {
		MLListLayoutParams result = (MLListLayoutParams) child
				.getLayoutParams();
		if (result == null) {
			result = createLayoutParams();
			child.setLayoutParams(result);
		}
		return result;
	}
	
	protected abstract void cacheSizes(int w, int h);

	/**
	 * Applies a child's size change as a delta, e.g. cached height 500 with a child going from 80
	 * to 120 gives 540, and flags the change.
	 */
	protected void onChildSizeChanged(int oldW, int oldH, int w, int h) {
		mCachedWidth = mCachedWidth - oldW + w;
		mCachedHeight = mCachedHeight - oldH + h;
		mSizedChanged = true;
	}
	
	@Override
	public int getMeasuredWidth() {
		return mWidth;
	}

	@Override
	public int getMeasuredHeight() {
		return mHeight;
	}
	
	public void setPaddingInner(int padding) {
		mPaddingInner = padding;
	}
	public int getPaddingInner() {
		return mPaddingInner;
	}
	
	@Override
	public void setViewRect(int left, int top, int right, int bottom, float z) {

		// The viewport is shifted by the left and top padding before it is handed on.
		int xoffset = mPaddingLeft;
		int yoffset = mPaddingTop;
		super.setViewRect(left - xoffset, top - yoffset, right - xoffset, bottom - yoffset, z);
	}
}
