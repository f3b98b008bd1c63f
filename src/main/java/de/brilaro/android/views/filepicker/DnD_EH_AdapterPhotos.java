/*
 * Export handler that turns the pressed item of a scroll list into a drag payload. It takes the
 * pressed view, or the last pressed one, and uses that view's id as the adapter position. It
 * renders the view into a drag image view and fills a single transferable with either the item or,
 * for a container, its sorted children. The transferable and the drag view are created once and
 * reused, so each drag overwrites the previous payload. The inner view keeps one bitmap cache that
 * only grows, and it shrinks away with an animation when switched to state 3.
 */
package de.brilaro.android.views.filepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;

import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.android.core.ui.dnd.DnDTransferableImage;
import de.brilaro.android.core.ui.dnd.DnDView;
import de.brilaro.android.core.ui.dnd.DragSource;
import de.brilaro.android.core.ui.dnd.DropTarget;
import de.brilaro.android.core.ui.dnd.ExportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.core.log.Log;
import de.brilaro.vfs.VirtualDataObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DnD_EH_AdapterPhotos extends ExportHandler
{
	private MVW_BasicScrollList mScrollList;
	private DnDTransferableImage mImgTrans = new DnDTransferableImage();
	/**
	 * Created on the first drag of a DnDAbleView, then updated in place.
	 */
	private DnDViewScrollList mDnDViewScrollList;

	public DnD_EH_AdapterPhotos(Context context, MVW_BasicScrollList scrollList)
	{
		super(context);
		mScrollList = scrollList;
	}

	@Override
	public Transferable createTransferable(DragSource c)
	{
		View v = mScrollList.getPressedView();
		if (v == null)
			v = mScrollList.getLastPressedView();
		if (v == null)
		{
			Log.d(getClass(), "yeah no view to create thumbnail of, take more care!");
			return null;
		}
		// Item views must carry their adapter position as their id.
		int pos = v.getId();

		// A view that is not DnDAbleView leaves the drag view from an earlier drag, or null, in
		// place.
		if (v instanceof DnDAbleView)
		{
			if (mDnDViewScrollList == null)
				mDnDViewScrollList = new DnDViewScrollList(mContext, (DnDAbleView) v);
			else
				mDnDViewScrollList.setDnDAble((DnDAbleView) v);

		}
		Object dragged = mScrollList.getAdapter().getItem(pos);

		// Items that are not VirtualDataObject leave the transferable holding the previous
		// payload.
		if (dragged instanceof VirtualDataObject)
		{
			VirtualDataObject vdo = (VirtualDataObject) dragged;
			if (vdo.isContainer())
			{
				// The children are copied before sorting, so the container's own list is not
				// reordered.
				List<VirtualDataObject> vdos = new ArrayList<VirtualDataObject>(vdo.getChildren());
				Collections.sort(vdos, new AdapterFiles.DefaultPhotoFilesComparator(true));
				mImgTrans.set(vdos, mDnDViewScrollList);
			}
			else
			{
				mImgTrans.set(vdo, mDnDViewScrollList);
			}
		}
		return mImgTrans;
	}

	@Override
	public boolean canExport(DragSource source, DropTarget target)
	{
		return true;
	}

	private class DnDViewScrollList extends DnDView
	{
		private Bitmap mCache;
		private int mWidth, mHeight;

		public DnDViewScrollList(Context context, DnDAbleView dndAble)
		{
			super(context);
			setDnDAble(dndAble);
			// Initial state 1; state -1 marks the view as hidden.
			mState = 1;
			setWillNotDraw(false);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			// Nothing is drawn after the shrink animation has set the state to -1.
			if (mCache != null)
				if (mState != -1)
					canvas.drawBitmap(mCache, 0, 0, null);
		}

		/**
		 * This methods tells the view, what it should show on draw. For this
		 * the given {@link DnDAbleView} draws itself in the cache Bitmap. If
		 * the width or height has changed (because we have another dragged view
		 * in action), the view will force a relayout
		 * 
		 * @param dndAble
		 *            The view which is responsible to draw itself in the
		 *            memory.
		 */
		public void setDnDAble(DnDAbleView dndAble)
		{
			if (mCache == null)
			{
				mCache = Bitmap.createBitmap(dndAble.getDnDWidth(), dndAble.getDnDHeight(),
						Bitmap.Config.ARGB_8888);
				if (mCache == null)
					return;
			}
			// The cache keeps the larger of each dimension. For example, a 100x200 cache and a
			// 150x120 view give a 150x200 cache.
			if (mCache.getWidth() < dndAble.getDnDWidth() || mCache.getHeight() < dndAble.getDnDHeight())
			{
				mCache = Bitmap.createBitmap(Math.max(mCache.getWidth(), dndAble.getDnDWidth()),
						Math.max(mCache.getHeight(), dndAble.getDnDHeight()), Bitmap.Config.ARGB_8888);
				if (mCache == null)
					return;
			}

			// -------- Draw in Bmp and store it ------------------
			mCache.eraseColor(0);
			Canvas mCacheCanvas = new Canvas(mCache);
			dndAble.drawDnD(mCacheCanvas);
			// ----------------------------------------------------
			int w = dndAble.getDnDWidth();
			int h = dndAble.getDnDHeight();

			// Measuring uses mWidth and mHeight, not the cache size, so a relayout is forced only
			// when the dragged size changes.
			if (mWidth != w || mHeight != h)
			{
				mWidth = w;
				mHeight = h;
				forceLayout();
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			if (mCache == null)
				return;
			setMeasuredDimension(mWidth, mHeight);
		}

		@Override
		public void switchState(int state, boolean immediate)
		{
			if (mState == state)
				return;
			// An immediate switch clears any running animation and sets the state directly.
			if (immediate)
			{
				mState = state;
				setAnimation(null);
				return;
			}
			else
			{
				// scale the view down, then hide it
				if (state == 3)
				{
					// Scales from full size to zero around the centre over 250 ms; the end
					// callback then hides the view.
					ScaleAnimation anim = new ScaleAnimation(1f, 0f, 1f, 0f, getWidth() / 2, getHeight() / 2);
					anim.setDuration(250);
					anim.setFillEnabled(true);
					anim.setInterpolator(new DecelerateInterpolator());
					anim.setAnimationListener(new Animation.AnimationListener()
					{
						@Override
						public void onAnimationEnd(Animation a)
						{
							mState = -1;
							invalidate();
						}

						@Override
						public void onAnimationRepeat(Animation a)
						{
						}

						@Override
						public void onAnimationStart(Animation a)
						{
						}
					});
					startAnimation(anim);
				}
				// For state 3, mState is 3 until the animation ends and then becomes -1.
				mState = state;

			}
		}
	}
}
