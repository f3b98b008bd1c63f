package de.brilaro.android.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import de.brilaro.android.core.ui.Tileable;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.mvw.MGestureEventHandler;
import de.brilaro.android.core.ui.mvw.MVListVert;
import de.brilaro.android.core.ui.mvw.MVScrollView;
import de.brilaro.android.core.ui.mvw.modlay.MLListVert;
import de.brilaro.android.core.ui.mvw.modlay.ModularLayout;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHPressed;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a multiwheel select widget you can use like the standard android
 * Spinner Widget. Each {@link Adapter} gets its own wheel, backed by a
 * {@link MVListVert} Modular View Group.
 * 
 * Notice: If the height is not given exactly, each wheel fixes its height to
 * {@link #STANDARD_HEIGHT_DIP}.
 * 
 */
public class MVW_Wheelspinner extends ViewGroup
{
	/**
	 * One wheel per adapter, so the adapter object itself is the key for the position lookups
	 * below.
	 */
	private HashMap<Adapter, Wheelspinner>	mWheelspinners;

	private OnItemClickedListener			mOnItemClickedListener;

	public MVW_Wheelspinner(Context context)
	{
		super(context);
	}

	public MVW_Wheelspinner(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public MVW_Wheelspinner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Register a callback for a {@link OnItemClickedListener}
	 * 
	 * @param l
	 */
	public void setOnItemClickedListener(OnItemClickedListener l)
	{
		mOnItemClickedListener = l;
	}

	private OnItemChangedListener	mOnItemChangedListener;

	/**
	 * Register a callback for a {@link OnItemChangedListener}
	 * 
	 * @param l
	 */
	public void setOnItemChangedListener(OnItemChangedListener l)
	{
		mOnItemChangedListener = l;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Children sit side by side from the left edge, each at its measured width, all aligned to
		// the top.
		int left = 0;
		int top = 0;

		int childCount = getChildCount();

		for (int i = 0; i < childCount; i++)
		{
			View child = getChildAt(i);
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			left += child.getMeasuredWidth();
		}
	}

	public void setAdapter(Adapter adapter)
	{
		// A new map is made on every call and the earlier wheels are removed, so only wheels created
		// by the most recent call are shown and found by adapter.
		removeAllViews();
		mWheelspinners = new HashMap<Adapter, Wheelspinner>();

		Wheelspinner ws = new Wheelspinner(getContext());
		mWheelspinners.put(adapter, ws);
		ws.setAdapter(adapter);
		addView(ws);
	}

	public void setMultipleAdapters(Adapter[] adapter)
	{
		removeAllViews();
		mWheelspinners = new HashMap<Adapter, Wheelspinner>();

		for (int i = 0; i < adapter.length; i++)
		{
			Wheelspinner ws = new Wheelspinner(getContext());
			// A duplicate adapter replaces the earlier map entry, so only the last wheel for that
			// adapter is reachable by lookup.
			mWheelspinners.put(adapter[i], ws);
			ws.setAdapter(adapter[i]);
			addView(ws);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int wMeasured = 0;
		int hMeasured = 0;
		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		int wSpec;
		int hSpec;
		int w = MeasureSpec.getSize(widthMeasureSpec);

		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			View v = getChildAt(i);
			hSpec = heightMeasureSpec;
			// Every wheel may use up to the full width, whatever mode the parent gave.
			wSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST);
			v.measure(wSpec, hSpec);
			hMeasured = Math.max(hMeasured, v.getMeasuredHeight());
			wMeasured += v.getMeasuredWidth();
		}

		// stretch the wheels proportionally to fill an exact width
		if (wMode == MeasureSpec.EXACTLY)
		{
			if (wMeasured < w)
			{
				// Widths grow by one common factor. For example, w = 100 with three 30 px wheels
				// gives a scale of 1.11 and 33 px each; the int cast truncates, so the sum can end
				// up a few pixels below w.
				float scale = (float) w / (float) wMeasured;
				wMeasured = 0;
				for (int i = 0; i < childCount; i++)
				{
					View v = getChildAt(i);
					hSpec = heightMeasureSpec;
					wSpec = MeasureSpec.makeMeasureSpec((int) (v.getMeasuredWidth() * scale), MeasureSpec.EXACTLY);
					v.measure(wSpec, hSpec);
					wMeasured += v.getMeasuredWidth();
				}
			}
		}

		// Height is the tallest wheel; width is the sum of the wheels.
		setMeasuredDimension(wMeasured, hMeasured);
	}

	public void setGravity(int gravity)
	{
		// The map is null until an adapter is set, and then this call does nothing.
		if (mWheelspinners != null)
		{
			for (Map.Entry<Adapter, Wheelspinner> pairs : mWheelspinners.entrySet())
			{
				pairs.getValue().setGravity(gravity);
			}
		}
	}

	/**
	 * It will return -1 if the given adpater is not in the list.
	 * 
	 * Otherwise the position of the currently selected item is returned.
	 * 
	 * 
	 * @param adapter
	 * @return
	 */
	public int getSelectedPositionByAdapter(Adapter adapter)
	{
		// setAdapter or setMultipleAdapters must have been called first, because the map is null
		// before that.
		Wheelspinner ws = mWheelspinners.get(adapter);

		return (ws == null ? -1 : ws.getPositionOfSelectedChild());
	}

	/**
	 * Sets the selected child indicated by position in the wheel of the given
	 * adapter. Negative positions are ignored.
	 * 
	 * @param adapter
	 * @param position
	 */
	public void selectChildBy(Adapter adapter, int position)
	{
		Wheelspinner ws = mWheelspinners.get(adapter);

		if (ws != null)
			ws.selectChild(position);
	}

	private class Wheelspinner extends MVScrollView
	{
		private MVListVert			mMVG;

		private Bitmap				mBmpShadowTop;
		private Bitmap				mBmpShadowBot;
		private Drawable			mDrwShadowInner;

		private Paint				mCustomSideDecorPaint;
		private int					mCustomSideDecorWidth;
		private Bitmap				mCustomBmpGlass;
		private int					mGlassHeight;

		/**
		 * -1 means no position has been reported yet, so the first wheel that comes to rest always
		 * counts as a change.
		 */
		private int					mLastSelectedViewPosition	= -1;

		private MGestureEventHandler	mGestureEventHandler;

		private int						mPositionOfSelectedChild	= 0;
		/**
		 * Set true on ACTION_DOWN and false by selectChild; it is passed to onItemChanged as
		 * fromUser.
		 */
		private boolean					mFromUser					= false;

		private final int				STANDARD_HEIGHT				= UIProperties.dipToPix(204);

		public Wheelspinner(Context context)
		{
			super(context);
		}

		/**
		 * Sets up the list, the gesture and state handlers and the decoration
		 * graphics.
		 */
		@Override
		public void init()
		{
			super.init();

			// ############### Important for the Touch Handling ###############
			setWillNotDraw(false);

			Context context = getContext();
			setPadding(UIProperties.dipToPix(10), 0, UIProperties.dipToPix(10), 0);

			mGlassHeight = UIProperties.dipToPix(48);

			mMVG = new MVListVert(context)
			{
				@Override
				protected void onDatasetChanged()
				{
					super.onDatasetChanged();

					// root check for the position in case its now out of range
					checkSelectedPosition();
				}

				@Override
				protected void onDatasetInvalidated()
				{
					super.onDatasetInvalidated();
				}

				private void checkSelectedPosition()
				{
					// The clamp is posted so it runs after the list has handled the dataset
					// change. With an empty adapter it yields -1, which selectChild ignores.
					post(new Runnable()
					{
						public void run()
						{
							Wheelspinner.this.selectChild(Math.min(mPositionOfSelectedChild, mMVG.getAdapter().getCount() - 1));
						}
					});
				}
			};
			addView(mMVG.getViewGroup());

			/** Handle a child presSed */
			final MCSHPressed pressedHandler = new MCSHPressed(mMVG);
			mMVG.addChildrenStateHandler(pressedHandler);
			mGestureEventHandler = new MGestureEventHandler(getContext());
			mGestureEventHandler.registerGestureListener(pressedHandler);

			/** Handle a childerens click */
			final MCSHClicked clickedHandler = new MCSHClicked(mMVG, pressedHandler);
			mMVG.addChildrenStateHandler(clickedHandler);
			mGestureEventHandler.registerGestureListener(clickedHandler);
			clickedHandler.registerListner(new MCSHClicked.MCSHClickedListener()
			{
				public void onClicked(int position)
				{
					View v = clickedHandler.getLastClickedView();

					if (v != null)
					{
						// A click on the selected item is only reported. A click on any other item
						// is reported first and the wheel then snaps to it.
						if (position == mPositionOfSelectedChild)
						{
							if (mOnItemClickedListener != null)
							{
								mOnItemClickedListener.onSelectedItemClicked(mMVG.getAdapter(), position);
							}
						}
						else
						{
							if (mOnItemClickedListener != null)
								mOnItemClickedListener.onItemClicked(mMVG.getAdapter(), position);

							snapToChild(v);
						}
					}
				}
			});

			Resources res = context.getResources();
			mBmpShadowTop = BitmapFactory.decodeResource(res, R.drawable.wheelspinner_shadow_top);
			mBmpShadowBot = BitmapFactory.decodeResource(res, R.drawable.wheelspinner_shadow_bottom);
			mDrwShadowInner = res.getDrawable(R.drawable.wheelspinner_inner_shadow);

			mCustomSideDecorPaint = new Paint();
			mCustomSideDecorPaint.setColor(0xffc00010);
			mCustomSideDecorWidth = UIProperties.dipToPix(5);

			mCustomBmpGlass = BitmapFactory.decodeResource(res, R.drawable.wheelspinner_glass);

		}

		@Override
		public void draw(Canvas canvas)
		{
			int w = getWidth();
			int h = getHeight();

			int glassTop;
			int glassBot;

			// White fill first, so the list children paint over it and the overlays paint over
			// both.
			canvas.drawColor(0xffffffff);
			super.draw(canvas);

			// The glass band is centred vertically. For example, h = 408 with a 96 px glass gives
			// glassTop 156 and glassBot 252.
			glassTop = (h / 2 - mGlassHeight / 2);
			glassBot = glassTop + mGlassHeight;

			// Do all the shadow drawing relative to the current scroll position
			canvas.save(1);
			// The translation cancels the scroll offset, so the overlays stay fixed while the list
			// moves. Draw order matters: the glass goes last, on top.
			canvas.translate(0, getScrollY());

			canvas.drawRect(0, 0, mCustomSideDecorWidth, h, mCustomSideDecorPaint);
			Tileable.tileHorSloppyStretchVer(mBmpShadowTop, canvas, 0, 0, w, glassTop, null);
			Tileable.tileHorSloppyStretchVer(mBmpShadowBot, canvas, 0, glassBot, w, h, null);
			mDrwShadowInner.setBounds(0, 0, w, h);
			mDrwShadowInner.draw(canvas);
			Tileable.tileHorSloppyStretchVer(mCustomBmpGlass, canvas, 0, glassTop, w, glassBot, null);

			canvas.restore();
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
			super.onSizeChanged(w, h, oldw, oldh);

			int l = getScrollX();
			int t = getScrollY();

			// The list is told which region is visible, in scrolled coordinates.
			mMVG.setViewRect(l, t, l + w, t + h, 1);
		}

		@Override
		public void setLayoutParams(ViewGroup.LayoutParams params)
		{
			// The list gets the same params before the wheel itself applies them.
			mMVG.setLayoutParams(params);
			super.setLayoutParams(params);
		}

		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt)
		{
			super.onScrollChanged(l, t, oldl, oldt);

			if ((l != oldl) || (t != oldt))
				mMVG.setViewRect(l, t, l + getWidth(), t + getHeight(), 1);
		}

		public void setGravity(int gravity)
		{
			mMVG.setGravity(gravity);
		}

		public Adapter getAdapter()
		{
			return mMVG.getAdapter();
		}

		public void setAdapter(Adapter adapter)
		{
			mMVG.setAdapter(adapter);
		}

		// ############### Jump and Snap ################################
		private View getChildClosestToCenter()
		{
			int childCount = mMVG.getChildCount();
			View res = null;

			// find child closet to center
			int distance = Integer.MAX_VALUE;
			int p;
			int d;
			int ch = getHeight() / 2;

			View c;
			for (int i = 0; i < childCount; i++)
			{
				c = mMVG.getChildAt(i);
				// The child's centre in view coordinates. The strict < below keeps the earlier
				// child on ties, and the result is null when there are no children.
				p = c.getTop() + c.getHeight() / 2 - getScrollY();
				d = Math.abs(p - ch);

				if (d < distance)
				{
					distance = d;
					res = c;
				}
			}

			return res;
		}

		/**
		 * Returns the expected y value of the scrollview matching the center
		 * of view with the index pos. If the view exists, its position is
		 * used; otherwise the cached heights of the children in the
		 * {@link MLListVert} modular layout are accumulated.
		 * 
		 * @param pos
		 * @return
		 */
		private int getTopOfChildByPosition(int pos)
		{
			int t;

			// Child ids are adapter positions; snapToChild reads them back as positions.
			View v = mMVG.findViewById(pos);

			if (v != null)
			{
				// The scroll y that puts the child's centre at the wheel's centre. For example,
				// top 500, child height 100 and wheel height 400 give 350.
				t = v.getTop() - getMeasuredHeight() / 2 + v.getMeasuredHeight() / 2;
			}
			else
			{
				ModularLayout<?> ml = mMVG.getLayoutCurrent();

				// todo: if is a type of MLListVert, we have optimation
				// possiblity with cache, otherwise we have to calculate it by
				// ourself

				MLListVert lv = (MLListVert) ml;

				t = lv.getCachedHeightOfChildren(0, pos) - getMeasuredHeight() / 2 + lv.getCachedHeightOfChildren(pos, pos + 1) / 2;
			}

			return t;
		}

		/**
		 * Sets the selected child indicated by position and scrolls to it.
		 * Negative positions are ignored.
		 * 
		 * @param pos
		 */
		public void selectChild(int pos)
		{
			if (pos >= 0)
			{
				// Any running scroll is stopped before jumping. Setting mLastSelectedViewPosition
				// to pos keeps the idle snap that follows from firing onItemChanged for this same
				// position.
				stop();
				mFromUser = false;
				mPositionOfSelectedChild = pos;
				mLastSelectedViewPosition = pos;
				scrollTo(0, getTopOfChildByPosition(pos));
			}
		}

		public int getPositionOfSelectedChild()
		{
			return mPositionOfSelectedChild;
		}

		private void snapToChild(View child)
		{
			// The selection changes at once, before the snap animation ends.
			mPositionOfSelectedChild = child.getId();
			snapTo(0, -child.getTop() - child.getHeight() / 2 + getHeight() / 2);
		}

		@Override
		public void TD_onIdle()
		{
			super.TD_onIdle();

			View centerChild = getChildClosestToCenter();
			if (centerChild != null)
			{
				snapToChild(centerChild);

				if (mOnItemChangedListener != null)
				{
					// Fires only when the resting item differs from the last reported one. The
					// last position is tracked only while a listener is set.
					if (mLastSelectedViewPosition != centerChild.getId())
						mOnItemChangedListener.onItemChanged(getAdapter(), centerChild.getId(), mFromUser);

					mLastSelectedViewPosition = centerChild.getId();
				}
			}
		}

		// ############### Overdraw ViewGroup methods
		// ######################################
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int hSpec;
			// Any height that is not exact becomes STANDARD_HEIGHT.
			if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)
				hSpec = MeasureSpec.makeMeasureSpec(STANDARD_HEIGHT, MeasureSpec.EXACTLY);
			else
				hSpec = heightMeasureSpec;

			// The width is raised to the outer view's setMinimumWidth value while the parent's
			// mode is kept.
			int wSpec = MeasureSpec.makeMeasureSpec(Math.max(MeasureSpec.getSize(widthMeasureSpec), mMinimumWidth), MeasureSpec.getMode(widthMeasureSpec));
			super.onMeasure(wSpec, hSpec);

			// Half the height as padding at both ends lets the first and last items scroll to the
			// centre.
			int scrollPadding = getMeasuredHeight() / 2;
			setScrollPadding(0, scrollPadding, 0, scrollPadding);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			boolean handled = false;

			if (event.getAction() == MotionEvent.ACTION_DOWN)
				mFromUser = true;

			// Both handlers always run; |= does not short-circuit.
			handled |= mGestureEventHandler.onTouchEvent(event);
			handled |= super.onTouchEvent(event);

			return handled;
		}

	}

	/**
	 * A {@link OnItemChangedListener} for callbacks on changes of the selected
	 * item of the {@link MVW_Wheelspinner}.
	 * 
	 * 
	 */
	public static interface OnItemChangedListener
	{

		/**
		 * This will be called when the wheel comes to rest on an item other
		 * than the last selected one.
		 * 
		 * @param adapter
		 * @param position
		 * @param fromUser
		 *            true if the change was caused by a touch of the user,
		 *            false if it was set programmatically.
		 */
		public void onItemChanged(Adapter adapter, int position, boolean fromUser);
	}

	/**
	 * A {@link OnItemClickedListener} for callbacks on item-clicks or
	 * selected-item-clicks of the {@link MVW_Wheelspinner}.
	 * 
	 * 
	 */
	public static interface OnItemClickedListener
	{
		/**
		 * This will be called if a not selected item is clicked, before the
		 * wheel snaps to it. Keep in mind that the adapter of this item is
		 * given and not the actual selected adapter!
		 * 
		 * @param adapter
		 * @param position
		 */
		public void onItemClicked(Adapter adapter, int position);

		/**
		 * This will be called if the current selected item is clicked.
		 * 
		 * @param adapter
		 * @param position
		 */
		public void onSelectedItemClicked(Adapter adapter, int position);
	}

	/**
	 * Matches the wheel's STANDARD_HEIGHT, which is dipToPix(204).
	 */
	public final static int	STANDARD_HEIGHT_DIP	= 204;
	private int				mMinimumWidth		= 0;

	@Override
	public void setMinimumWidth(int minWidth)
	{
		super.setMinimumWidth(minWidth);
		// Kept so the wheels can read it in their onMeasure.
		mMinimumWidth = minWidth;
	}
}
