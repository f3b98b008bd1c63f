/*
 * Draws a snapshot of a draggable view from a reused bitmap, and onMeasure sizes the view to the
 * drag width and height. onDraw shows the snapshot in every state but STATE_NONE. The drop-success
 * scale-out animation sets STATE_NONE when it ends.
 */
package de.brilaro.android.core.ui.dnd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;

/**
 * Shows a snapshot of a {@link DnDAbleView} while dragging; a successful drop scales it out.
 */
public class DnDViewSimple extends DnDView {
	private Bitmap mCache;
	private int mWidth, mHeight;

	public DnDViewSimple(Context context, DnDAbleView dndAble) {
		super(context);
		setDnDAble(dndAble);
		mState = DnDEvent.STATE_DRAGOVER_UNACCEPTED;
		// Without this a plain View skips onDraw.
		setWillNotDraw(false);
	}

	/**
	 * Draws the given view into the snapshot; the snapshot only grows.
	 */
	public void setDnDAble(DnDAbleView dndAble) {
		int w = dndAble.getDnDWidth();
		int h = dndAble.getDnDHeight();
		// Reallocates only when the bitmap is too small in a dimension and keeps the larger size
		// of each: a 100x50 cache and an 80x60 view give 100x60.
		if (mCache == null || mCache.getWidth() < w || mCache.getHeight() < h) {
			int cw = mCache == null ? w : Math.max(mCache.getWidth(), w);
			int ch = mCache == null ? h : Math.max(mCache.getHeight(), h);
			// Bitmap.createBitmap rejects a zero size, so an empty view still gets a 1x1 bitmap.
			mCache = Bitmap.createBitmap(Math.max(1, cw), Math.max(1, ch), Bitmap.Config.ARGB_8888);
		}
		// Clears to transparent so a larger earlier drawing does not show around a smaller one.
		mCache.eraseColor(0);
		dndAble.drawDnD(new Canvas(mCache));
		if (mWidth != w || mHeight != h) {
			mWidth = w;
			mHeight = h;
			forceLayout();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mCache != null && mState != DnDEvent.STATE_NONE) {
			canvas.drawBitmap(mCache, 0, 0, null);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(mWidth, mHeight);
	}

	@Override
	public void switchState(int state, boolean immediate) {
		if (mState == state) {
			return;
		}
		if (immediate) {
			setAnimation(null);
		} else if (state == DnDEvent.STATE_DROP_SUCCESS) {
			// Shrinks to nothing around the centre; when it ends the state becomes STATE_NONE and
			// the view redraws empty.
			ScaleAnimation anim = new ScaleAnimation(1f, 0f, 1f, 0f, getWidth() / 2, getHeight() / 2);
			anim.setDuration(250);
			anim.setFillEnabled(true);
			anim.setInterpolator(new DecelerateInterpolator());
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation a) {
					mState = DnDEvent.STATE_NONE;
					invalidate();
				}

				@Override
				public void onAnimationRepeat(Animation a) {
				}

				@Override
				public void onAnimationStart(Animation a) {
				}
			});
			startAnimation(anim);
		}
		mState = state;
	}
}
