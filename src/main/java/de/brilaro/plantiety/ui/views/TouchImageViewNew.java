/*
 * Displays a bitmap that can be pinch-zoomed, drawn through the transform matrix of a
 * zoom/translate/rotate gesture detector with rotation and one-finger panning turned off. Touches
 * go first to a double-tap detector, which resets the zoom, and then to the zoom detector.
 * setImageBitmap only stores the bitmap; the fit-in scale and centring are applied on the next
 * measure, double tap or resetZoom call. A gesture that ends below the fit-in scale snaps back
 * with an animation.
 */
package de.brilaro.plantiety.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.core.touch.GDZoomTranslateRotate;
import de.brilaro.core.math.UtilMath;

public class TouchImageViewNew extends View
{
	private Bitmap mBitmap;
	private GDZoomTranslateRotate mGD;
	/**
	 * Scale at which the whole bitmap fits inside the view; interactions ending below it snap back
	 * to it.
	 */
	private float mScaleFitIn;
	private GestureDetectorCompat mGDCompat;
	/**
	 * Set while a gesture moves the matrix and cleared at the start and end of each interaction;
	 * isInTouchMode reports its inverse.
	 */
	private boolean mMatrixChanged;
	private boolean mLandscape;

	public TouchImageViewNew(final Context context)
	{
		super(context);
		setWillNotDraw(false);
		mGDCompat = new GestureDetectorCompat(context, new GestureDoubleTapListener());

		mGD = new GDZoomTranslateRotate(context);
		mGD.setMaxScale(10);
		mGD.setOnGestureListener(new GDZoomTranslateRotate.GDListener()
		{
			@Override
			public void onInteractionStart(boolean affectsUser)
			{
				mMatrixChanged = false;
			}

			@Override
			public void onInteractionEnd(boolean affectsUser)
			{
				// mapRadius(1) yields the matrix's uniform scale factor, for example 0.5 when the
				// image is shown at half size.
				float ms = mGD.getCurrentMatrix().mapRadius(1);
				if (ms < mScaleFitIn)
				{
					resetZoom(true);
					invalidate();
				}
				mMatrixChanged = false;
			}

			@Override
			public void onMatrixChanged(Matrix newMatrix, boolean affectsUser)
			{
				invalidate();
				// Keeps scrolling parents from taking over the gesture once the image has started
				// moving.
				getParent().requestDisallowInterceptTouchEvent(true);
				mMatrixChanged = true;
			}
		});
		GDZoomTranslateRotate.GDOptions opts = new GDZoomTranslateRotate.GDOptions();
		opts.rotateMatrixWith2Pointers = false;
		opts.panMatrixWith1Pointer = false;
		mGD.setGestureOptions(opts);
	}

	@Override
	public boolean isInTouchMode()
	{
		return !mMatrixChanged;
	}

	public void resetZoom()
	{
		resetZoom(false);
	}

	private void resetZoom(boolean animated)
	{
		if (mBitmap != null)
		{
			float wBmp = mBitmap.getWidth();
			float hBmp = mBitmap.getHeight();

			int wView = getMeasuredWidth();
			int hView = getMeasuredHeight();

			mScaleFitIn = UtilMath.fitInside(wBmp, hBmp, wView, hView);
			// Centres the image vertically inside the padded area. For example, a view height of
			// 1000, bitmap height 400 at scale 2 and padding of 40 top and 0 bottom give 500 - 400
			// - 20 + 40 = 120. Horizontal centring ignores padding.
			float top = (hView / 2) - ((hBmp / 2) * mScaleFitIn) - ((getPaddingTop() + getPaddingBottom()) / 2) + getPaddingTop();
			mGD.setScaleTranslate(mScaleFitIn, mScaleFitIn, wView / 2 - ((wBmp / 2) * mScaleFitIn),
					top, animated, null);
		}
	}

	public void setImageBitmap(Bitmap bmp)
	{
		mBitmap = bmp;
	}

	@Override
	public void draw(final Canvas canvas)
	{
		if (mBitmap != null)
		{
			canvas.concat(mGD.getCurrentMatrix());
			canvas.drawBitmap(mBitmap, 0, 0, null);

			// Keeps requesting frames until the detector's animated reset has finished.
			if (!mGD.hasAnimationEnded())
			{
				invalidate();
			}
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		// Events that the double-tap detector reports as handled are not passed on to the zoom
		// detector.
		return mGDCompat.onTouchEvent(event) ? true : mGD.onTouchEvent(event);
	}

	private class GestureDoubleTapListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			resetZoom();
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e)
		{
			// Returning true makes the tap detector report down events as handled, so onTouchEvent
			// returns true for them.
			return true;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);

		// An orientation change triggers its own reset, and the zoom is reset again on every
		// measure regardless.
		boolean landscape = (w > h) ? true : false;
		if ((landscape && !mLandscape) || (!landscape && mLandscape))
		{
			mLandscape = landscape;
			resetZoom();
			Log.d("ViewGallery", "## Changed the image, reset zoom");
		}
		resetZoom();
	}
}
