package de.brilaro.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

import de.brilaro.android.core.ui.UIProperties;

/**
 * A view displaying a frame around the child view.
 */
public class ViewPanelBevel extends FrameLayout {
	private String mCaption;
	private int mCaptionSize;
	private int mCaptionColor;

	/*
	 * The additional space to enlarge the view on all sides for the symmetric border.
	 */
	private int mBevelBorderPX;

	private int mBevelColor;
	private boolean mNeedsRebuild = true;
	private RectF mRect;
	private Paint mBevelPaint;
	private int mFHeight;
	private Paint mTextPaint;

	private int mTextWidth;
	private int mTextClip;
	private int mMaxWidth = Integer.MAX_VALUE;

	public ViewPanelBevel(Context context) {
		super(context);
		mRect = new RectF();
		mBevelBorderPX = UIProperties.dipToPix(12);
		mTextClip = UIProperties.dipToPix(2);
		// The line sits one border width in from the edge, and the child sits another border width
		// inside the line. For example, a 12 px border gives the line at 12 px and the child at 24
		// px.
		final int p = mBevelBorderPX * 2;
		setPadding(p, p, p, p);
		setWillNotDraw(false);
	}

	/**
	 * Gets the distance between the bevel and the contained element.
	 * 
	 * @return The distance (>0).
	 */
	public int getBorderWidth() {
		return mBevelBorderPX;
	}

	private void rebuild() {
		// Setters only set the flag; paints and caption metrics are rebuilt lazily on the next
		// draw.
		if (mNeedsRebuild) {
			mBevelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mBevelPaint.setColor(mBevelColor);
			mBevelPaint.setStrokeWidth(UIProperties.dipToPix(1));
			mBevelPaint.setStyle(Paint.Style.STROKE);

			mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mTextPaint.setColor(mCaptionColor);
			mTextPaint.setTextSize(mCaptionSize);
			if (mCaption != null) {
				final Rect tmp = new Rect();
				mTextPaint.getTextBounds(mCaption, 0, mCaption.length(), tmp);
				final int textHeight = Math.abs(tmp.top) + Math.abs(tmp.bottom);
				// Places the baseline so the caption is vertically centered on the top line. For
				// example, a border of 12 and text height 10 give baseline 17, so the text spans
				// 7..17.
				mFHeight = mBevelBorderPX + textHeight / 2;
				mTextWidth = (int) mTextPaint.measureText(mCaption);
			}

			mNeedsRebuild = false;
		}
	}

	/**
	 * The bevel line color.
	 * 
	 * @param c
	 *            The ARGB color int.
	 */
	public void setBevelColor(int c) {
		mBevelColor = c;
		mNeedsRebuild = true;
		invalidate();
	}

	/**
	 * The text size of the caption in pixel.
	 * 
	 * @param s
	 *            The height (>0)
	 */
	public void setCaptionSize(int s) {
		mCaptionSize = s;
		mNeedsRebuild = true;
		invalidate();
	}

	/**
	 * The ARGB color int of the text color.
	 * 
	 * @param c
	 */
	public void setCaptionColor(int c) {
		mCaptionColor = c;
		mNeedsRebuild = true;
		invalidate();
	}

	/**
	 * Set the caption text or null to remove it.
	 * 
	 * @param s
	 */
	public void setCaption(String s) {
		mCaption = s;
		mNeedsRebuild = true;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Measures a second time at exactly the maximum width, but only when the first pass came
		// out wider.
		if (getMeasuredWidth() > mMaxWidth) {
			int wspec = View.MeasureSpec.makeMeasureSpec(mMaxWidth, View.MeasureSpec.EXACTLY);
			super.onMeasure(wspec, heightMeasureSpec);
		}
	};

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		final int w = right - left;
		final int h = bottom - top;
		// The outline is inset one border width on every side, and that same width is used as the
		// corner radius.
		mRect.set(mBevelBorderPX, mBevelBorderPX, w - mBevelBorderPX, h - mBevelBorderPX);
	}

	public void setMaxWidth(int max) {
		mMaxWidth = max;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		rebuild();

		if (mCaption == null) {
			canvas.drawRoundRect(mRect, mBevelBorderPX, mBevelBorderPX, mBevelPaint);
		} else {
			// draw text
			canvas.drawText(mCaption, mBevelBorderPX + mBevelBorderPX, mFHeight, mTextPaint);
			// draw the three bevel pieces around the caption
			// left
			final int bb2 = mBevelBorderPX + mBevelBorderPX;
			// Three clipped draws leave a gap in the top line for the caption. With a border of 12
			// and a clip of 2, the gap runs from x = 22 to 26 + text width, and the text starts at
			// 24.
			canvas.save(Canvas.CLIP_SAVE_FLAG);
			canvas.clipRect(0, 0, bb2 - mTextClip, getHeight());
			canvas.drawRoundRect(mRect, mBevelBorderPX, mBevelBorderPX, mBevelPaint);
			canvas.restore();

			// right
			canvas.save(Canvas.CLIP_SAVE_FLAG);
			canvas.clipRect(mTextWidth + bb2 + mTextClip + mTextClip, 0, getWidth(), getHeight());
			canvas.drawRoundRect(mRect, mBevelBorderPX, mBevelBorderPX, mBevelPaint);
			canvas.restore();

			// bottom
			canvas.save(Canvas.CLIP_SAVE_FLAG);
			// This strip covers the gap columns only in the bottom two border widths, so the
			// bottom edge under the caption is still drawn.
			canvas.clipRect(bb2 - mTextClip, getHeight() - bb2, bb2 + mTextClip + mTextWidth + mTextClip, getHeight());
			canvas.drawRoundRect(mRect, mBevelBorderPX, mBevelBorderPX, mBevelPaint);
			canvas.restore();
		}
	}
}
