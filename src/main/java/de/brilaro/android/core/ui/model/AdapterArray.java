/*
 * Binds a list of items to views wrapped in an ItemFrame, which remembers the item class its child
 * was made for. getView reuses that child only for an item of the same class. IViewable items
 * build their own view and other items are shown as padded text. Colour, typeface and separator
 * are applied last. Each setter calls notifyDataSetChanged so the list binds again.
 */
package de.brilaro.android.core.ui.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adapter over a list of items. An {@link IViewable} item supplies its own view, any other item is
 * shown as a text view with its toString(). Text colour and typeface go to the item views, and
 * separator lines can be drawn between the items.
 */
public class AdapterArray<Type> extends AbsAdapter
{
	private final Context	mContext;
	/**
	 * May be null; getCount then reports no items.
	 */
	private List<Type>		mArray;
	private boolean			mEnabledSeparator;
	private int				mSeparatorColor	= 0xFF888888;
	/**
	 * Null means item views keep their own text colour.
	 */
	private Integer			mTextColor;
	private Typeface		mTypeface;

	public AdapterArray(Context context)
	{
		this(context, new ArrayList<Type>());
	}

	public AdapterArray(Context context, List<Type> array)
	{
		mContext = context;
		mArray = array;
	}

	public void setArray(List<Type> array)
	{
		mArray = array;
		notifyDataSetChanged();
	}

	@SuppressWarnings("unchecked")
	public void setArray(Object[] array)
	{
		// The elements are copied into a new ArrayList, so later writes to the array do not reach
		// the adapter; their type is not checked against Type.
		setArray((List<Type>) new ArrayList<Object>(Arrays.asList(array)));
	}

	public List<Type> getArray()
	{
		return mArray;
	}

	public void setEnabledSeparator(boolean enabled)
	{
		mEnabledSeparator = enabled;
		notifyDataSetChanged();
	}

	public void setSeparatorColor(int color)
	{
		mSeparatorColor = color;
		notifyDataSetChanged();
	}

	public void setTextColor(int color)
	{
		mTextColor = color;
		notifyDataSetChanged();
	}

	public void setTypeface(Typeface typeface)
	{
		mTypeface = typeface;
		notifyDataSetChanged();
	}

	/**
	 * Hook to adjust the view of an item after it was bound.
	 */
	protected void prepareView(View view, Type item, int pos)
	{
	}

	@Override
	public int getCount()
	{
		return mArray == null ? 0 : mArray.size();
	}

	@Override
	public Type getItem(int position)
	{
		return mArray.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is the position, so it changes when items move.
		return position;
	}

	@Override
	public int getItemViewType(int position)
	{
		return 0;
	}

	@Override
	public int getViewTypeCount()
	{
		return 1;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Type item = getItem(position);
		// A recycled view that is not an ItemFrame is discarded and a new frame is made.
		ItemFrame frame = convertView instanceof ItemFrame ? (ItemFrame) convertView : new ItemFrame(mContext);
		Class<?> itemClass = item == null ? null : item.getClass();
		// an old view is only handed on to an item of the same class, which made it
		View old = frame.getChildCount() > 0 && frame.mItemClass == itemClass ? frame.getChildAt(0) : null;
		View v;
		if (item instanceof IViewable)
		{
			// The item gets null unless the frame last held an item of the same class, and it
			// decides whether to reuse the old view.
			v = ((IViewable) item).getView(mContext, old);
		}
		else
		{
			// A same-class old view of a plain item is the TextView made for it and is reused.
			TextView tv = old instanceof TextView ? (TextView) old : createTextView();
			tv.setText(String.valueOf(item));
			v = tv;
		}
		if (mTextColor != null)
		{
			// IViewWithText is checked first, so a TextView subclass that implements it gets the
			// interface call.
			if (v instanceof IViewWithText)
			{
				((IViewWithText) v).setTextColor(mTextColor);
			}
			else if (v instanceof TextView)
			{
				((TextView) v).setTextColor(mTextColor);
			}
		}
		if (mTypeface != null && v instanceof TextView)
		{
			((TextView) v).setTypeface(mTypeface);
		}
		// A reused view is already the frame's child; only a new one replaces the content.
		if (v != old)
		{
			frame.removeAllViews();
			frame.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		frame.mItemClass = itemClass;
		// Every item but the last gets a line: with three items, positions 0 and 1 have one.
		frame.setSeparator(mEnabledSeparator && position < getCount() - 1, mSeparatorColor);
		// The hook sees the inner view, not the frame.
		prepareView(v, item, position);
		return frame;
	}

	private TextView createTextView()
	{
		TextView tv = new TextView(mContext);
		int pad = UIProperties.dipToPix(12);
		tv.setPadding(pad, pad, pad, pad);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		return tv;
	}

	@Override
	public View getViewInThread(int position, View convertView, ViewGroup parent)
	{
		return getView(position, convertView, parent);
	}

	@Override
	public boolean isItemExpandable(int position)
	{
		return false;
	}

	@Override
	public boolean expandContractItem(int position)
	{
		return false;
	}

	/**
	 * Holds one item view and draws the separator line below it.
	 */
	private static class ItemFrame extends FrameLayout
	{
		private final Paint	mPaint	= new Paint();
		private boolean		mSeparator;
		/**
		 * Class of the item the child view was bound to; null for a null item.
		 */
		private Class<?>	mItemClass;

		ItemFrame(Context context)
		{
			super(context);
			setWillNotDraw(false);
		}

		void setSeparator(boolean separator, int color)
		{
			mSeparator = separator;
			mPaint.setColor(color);
			// One pixel of bottom padding keeps the child clear of the line drawn in the last
			// pixel row.
			setPadding(0, 0, 0, separator ? 1 : 0);
			invalidate();
		}

		@Override
		protected void dispatchDraw(Canvas canvas)
		{
			super.dispatchDraw(canvas);
			if (mSeparator)
			{
				canvas.drawRect(0, getHeight() - 1, getWidth(), getHeight(), mPaint);
			}
		}
	}
}
