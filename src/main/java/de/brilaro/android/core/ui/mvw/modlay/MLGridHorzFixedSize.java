/*
 * Lays out adapter items in a horizontally scrolling grid of equal cells, filling each column top
 * to bottom before moving right. measure works out the row count from the height (or a fixed row
 * count), the column count from the item count, and the cell size from the measure spec modes; it
 * must run before layoutNormal, which returns early until a column width and columns exist.
 * layoutNormal either fills the visible range between mLeft and mRight from scratch, or, on a
 * scroll pass, removes columns that left the range and fills new ones from both edges. Child ids
 * hold adapter positions, and the Column array records which views sit in each column and where.
 */
package de.brilaro.android.core.ui.mvw.modlay;

import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.mvw.ModularViewGroup;
import de.brilaro.core.lang.RefBoolean;

public class MLGridHorzFixedSize extends MLBasic<MLListLayoutParams>
{
	private static final boolean		DEBUG				= false;

	/**
	 * Besides NO_GRAVITY, only these are accepted; placement treats CENTER specially and leaves
	 * every other mode at the cell's top-left.
	 */
	private static int[]				SUPPORTED_GRAVITY	= { Gravity.CENTER, Gravity.TOP };
	private int							mColumnWidth, mRowHeight;
	/**
	 * Reused when the grid shrinks, so the array can be longer than mColumnsCount; only the first
	 * mColumnsCount entries describe the current grid.
	 */
	private Column[]					mColumns;
	private int							mRowsCount, mColumnsCount;

	protected int						mWidth				= 0;
	protected int						mHeight				= 0;

	/**
	 * Hmm, what we want
	 */
	private int							mColumnWidthDesired	= -1;
	private int							mRowHeightDesired	= -1;

	private int							mRowsCountDesired	= -1;

	private float						mAspectRatioDesired	= -1;

	/**
	 * One column's views indexed by row, plus its horizontal extent in content coordinates, which
	 * removeNonVisibleViews compares with the view rectangle.
	 */
	private class Column
	{
		View[]	children;
		int		left, right;

		public Column(int rowsCount)
		{
			children = new View[rowsCount];
		}

		/**
		 * Only grows the array; a smaller row count keeps the old one, so children.length can
		 * exceed mRowsCount.
		 */
		public void setRowsCount(int rowsCount)
		{
			if (rowsCount > children.length)
			{
				children = new View[rowsCount];
			}
		}

	}

	/**
	 * Out-parameter that obtainView fills to say whether the returned view was recycled.
	 */
	private RefBoolean	mViewRecycled		= new RefBoolean();

	private int			mPaddingInner		= 0;

	public MLGridHorzFixedSize(ModularViewGroup mvg, int desiredColumnWidth, int desiredRowHeight)
	{
		super(mvg);

		mColumnWidthDesired = desiredColumnWidth;
		mRowHeightDesired = desiredRowHeight;
	}

	/**
	 * Of the size setters, only this one requests a new layout; the others take effect at the next
	 * measure.
	 */
	public void setDesiredSize(int columnWidth, int rowHeight)
	{
		mColumnWidthDesired = columnWidth;
		mRowHeightDesired = rowHeight;
		mVG.requestLayout();

	}

	/**
	 * A positive aspect ratio later replaces the desired column width when the width mode is not
	 * EXACTLY.
	 */
	public void setDesiredRowHeightAndAspectRatio(int rowHeight, float aspectRatio)
	{
		mRowHeightDesired = rowHeight;
		mAspectRatioDesired = aspectRatio;

	}

	/**
	 * A positive row count makes measure derive the row height from the available height instead
	 * of using the desired row height.
	 */
	public void setDesiredRowsCountAndColumnWidth(int rowsCount, int columnWidth)
	{
		mRowsCountDesired = rowsCount;
		mColumnWidthDesired = columnWidth;

	}

	public void setDesiredRowsCountAndAspectRatio(int rowsCount, float aspectRatio)
	{
		mRowsCountDesired = rowsCount;
		mAspectRatioDesired = aspectRatio;

	}

	public void setPaddingInner(int padding)
	{
		mPaddingInner = padding;
	}

	public int getPaddingInner()
	{
		return mPaddingInner;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void measure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
		int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
		// Content size inside the padding.
		int w = MeasureSpec.getSize(widthMeasureSpec) - mPaddingLeft - mPaddingRight;
		int h = MeasureSpec.getSize(heightMeasureSpec) - mPaddingTop - mPaddingBottom;

		mWidth = -1;
		mHeight = -1;

		// these are the items, which has to fit across all rows and columns
		int itemCount = mMVG.getItemCount();

		// try to fit rows
		int rowsCount = 1;
		if (mRowsCountDesired > 0)
		{
			rowsCount = mRowsCountDesired;

			// Splits the height evenly and overwrites the desired row height with the result: h
			// 400, 3 rows, inner padding 10 gives 133 - 5 = 128.
			mRowHeightDesired = h / rowsCount - (mPaddingInner / 2);
		}
		else
		{
			// As many rows of desired height plus gap as fit: h 330, row 100, inner 10 gives 330 /
			// 110 = 3.
			rowsCount = h / (mRowHeightDesired + mPaddingInner);

			if ((mRowHeightDesired + mPaddingInner) * rowsCount - mPaddingInner > h)
			{
				rowsCount--;
			}
			// A height smaller than one row still yields a single row.
			if (rowsCount <= 0)
			{
				rowsCount = 1;
			}
		}

		// Ceiling division: 10 items over 3 rows gives 3 full columns plus 1 partial, so 4.
		int columnsCount = itemCount / rowsCount;
		if (itemCount % rowsCount > 0)
		{
			columnsCount++;
		}

		// Column storage changes only when the grid shape changes; a new array drops the old
		// Column objects and their view references, otherwise existing columns just grow their row
		// arrays.
		if (columnsCount != mColumnsCount || rowsCount != mRowsCount)
		{
			boolean newArray = false;
			if (mColumns == null || mColumns.length < columnsCount)
			{
				mColumns = new Column[columnsCount];
				newArray = true;
			}

			if (newArray)
			{
				for (int i = 0; i < columnsCount; i++)
				{
					mColumns[i] = new Column(rowsCount);
				}
			}
			else
			{
				for (int i = 0; i < columnsCount; i++)
				{
					mColumns[i].setRowsCount(rowsCount);
				}
			}

			mRowsCount = rowsCount;
			mColumnsCount = columnsCount;
		}

		// Rows share the exact height minus the gaps between them: h 400, 3 rows, inner 10 gives
		// 133 - 6.67, truncated to 126; this branch stores h without the vertical padding.
		if (modeHeight == MeasureSpec.EXACTLY)
		{
			mHeight = h;
			mRowHeight = h / mRowsCount;
			if (mRowsCount > 1)
			{
				mRowHeight -= mPaddingInner * ((mRowsCount - 1) / (float) mRowsCount);
			}
		}
		else if (modeHeight == MeasureSpec.AT_MOST)
		{
			// The capped height is written back into the desired row height, and the total adds
			// the gaps and both vertical paddings.
			mRowHeightDesired = Math.min(mRowHeightDesired, h);
			mHeight = mRowsCount * (mRowHeightDesired + mPaddingInner) - mPaddingInner + mPaddingTop + mPaddingBottom;
			mRowHeight = mRowHeightDesired;
		}
		else
		{
			// 3 rows of 100 with inner 10 and padding 5 top and bottom gives 3 * 110 - 10 + 10 =
			// 330.
			mHeight = mRowsCount * (mRowHeightDesired + mPaddingInner) - mPaddingInner + mPaddingTop + mPaddingBottom;
			mRowHeight = mRowHeightDesired;
		}

		if (modeWidth == MeasureSpec.EXACTLY)
		{
			mWidth = w;
			// All columns are squeezed into the exact width, ignoring the desired column width and
			// the inner gaps; with no columns the width is 0.
			mColumnWidth = mColumnsCount > 0 ? w / mColumnsCount : 0;
		}
		else if (modeWidth == MeasureSpec.AT_MOST)
		{
			// The aspect ratio, when set, replaces the desired column width: row height 120 and
			// ratio 1.5 give 180; the result is the full content width of all columns.
			if (mAspectRatioDesired > 0)
			{
				mColumnWidthDesired = (int)(mRowHeight * mAspectRatioDesired);
			}

			mColumnWidthDesired = Math.min(mColumnWidthDesired, w);
			mWidth = mColumnsCount * (mColumnWidthDesired + mPaddingInner) - mPaddingInner + mPaddingLeft + mPaddingRight;
			mColumnWidth = mColumnWidthDesired;
		}
		else
		{
			if (mAspectRatioDesired > 0)
			{
				mColumnWidthDesired = (int)(mRowHeight * mAspectRatioDesired);
			}

			mWidth = mColumnsCount * (mColumnWidthDesired + mPaddingInner) - mPaddingInner + mPaddingLeft + mPaddingRight;
			mColumnWidth = mColumnWidthDesired;
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clear()
	{
		// Clears only the references inside the current rows and columns; the views stay in the
		// group.
		Column row;
		for (int i = 0; i < mColumnsCount; i++)
		{
			row = mColumns[i];
			for (int j = 0; j < mRowsCount; j++)
			{
				row.children[j] = null;
			}
		}
	}

	@Override
	public void setViewRect(int left, int top, int right, int bottom, float z)
	{
		// Converts the rectangle to content coordinates where column 0 starts at 0;
		// childAddMeasureLayout adds the padding back when placing views. The right edge is
		// shifted by the left padding as well.
		left -= mPaddingLeft;
		top -= mPaddingTop;
		right -= mPaddingLeft;
		bottom -= mPaddingTop;
		super.setViewRect(left, top, right, bottom, z);
	}

	@Override
	public void setLoadingChildrenLazy(boolean b)
	{

	}

	/**
	 * The left edge of the column holding the position, e.g. 2 rows, column width 90, inner
	 * padding 10: position 5 sits in column 2 at 200 plus the left padding.
	 */
	@Override
	public int getSpecificItemLeft(int position)
	{
		return mPaddingLeft + (mRowsCount < 1 ? 0 : position / mRowsCount * (mColumnWidth + mPaddingInner));
	}

	public int getColumnWidth()
	{
		return mColumnWidth;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void childMeasure(View view, MLListLayoutParams params)
	{
		// Every child is forced to exactly one cell, whatever its layout params ask for.
		int awidth = MeasureSpec.makeMeasureSpec(mColumnWidth, MeasureSpec.EXACTLY);
		int aheight = MeasureSpec.makeMeasureSpec(mRowHeight, MeasureSpec.EXACTLY);
		view.measure(awidth, aheight);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public MLListLayoutParams createLayoutParams()
	{
		return new MLListLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public MLListLayoutParams getLayoutParams(View child)
	{
		// Children without params get default ones so the viewAdded flag can be tracked on them;
		// params of another type make the cast throw ClassCastException.
		MLListLayoutParams lp = (MLListLayoutParams)child.getLayoutParams();
		if (lp == null)
		{
			lp = createLayoutParams();
			child.setLayoutParams(lp);
		}
		return lp;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getMeasuredWidth()
	{
		return mWidth;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getMeasuredHeight()
	{
		return mHeight;
	}

	@Override
	protected String getName()
	{
		return "Modular Layout Grid Horizontal Fixed Size";
	}

	@Override
	protected int[] getSupportedGravityModes()
	{
		return SUPPORTED_GRAVITY;
	}

	/**
	 * Puts one view in the group and places it in its cell. addBeforeLeft true appends at the end
	 * (index -1), false inserts at index 0. A recycled view whose params say it was already added
	 * is reattached rather than added again.
	 */
	private void childAddMeasureLayout(	View child, int id, int left, int top, boolean addBeforeLeft,
										boolean viewWasRecycled, boolean forceMeasure)
	{

		boolean needToMeasure = forceMeasure || child.isLayoutRequested();

		MLListLayoutParams lp = getLayoutParams(child);

		child.setId(id);

		if (addBeforeLeft)
		{
			if (viewWasRecycled && lp.viewAdded)
			{
				mMVG.attachViewToParent(child, -1, lp);
				child.invalidate();
			}
			else
			{
				mMVG.addViewInLayout(child, -1, lp, true);
				lp.viewAdded = true;

			}
		}
		else
		{
			if (viewWasRecycled && lp.viewAdded)
			{
				mMVG.attachViewToParent(child, 0, lp);
				child.invalidate();
			}
			else
			{
				mMVG.addViewInLayout(child, 0, lp, true);
				lp.viewAdded = true;

			}
		}

		// Every caller here passes forceMeasure true, so each placed child is measured again.
		if (needToMeasure)
		{
			child.forceLayout();
			childMeasure(child, lp);
		}
		else
		{
			mMVG.cleanupLayoutState(child);
		}

		int childWidth = child.getMeasuredWidth();
		int childHeight = child.getMeasuredHeight();

		// Centering example: cell 90 by 100, child 60 by 40 moves right by 45 - 30 = 15 and down
		// by 50 - 20 = 30; margins then shift the child without changing its measured size.
		int l = left + mPaddingLeft;
		int t = top + mPaddingTop;
		if (mGravity == Gravity.CENTER)
		{
			l += mColumnWidth / 2 - (childWidth / 2);
			t += mRowHeight / 2 - (childHeight / 2);
		}

		child.layout(l + lp.leftMargin, t + lp.topMargin, l + childWidth + lp.leftMargin, t + childHeight + lp.topMargin);

		// State restore runs after the view has its final bounds, and the listener is notified
		// last so it sees the placed child.
		mMVG.restoreState(child);

		if (mOnAddViewListener != null)
		{
			mOnAddViewListener.onAddView(child);
		}

	}

	@Override
	protected void layoutNormal()
	{
		int childCount = mVG.getChildCount();
		// mColumnWidth is checked first, so an unmeasured layout with no column array returns here
		// before mColumns is read.
		if (mColumnWidth < 1 || mColumns.length < 1)
		{
			// layout was not measured yet
			return;
		}

		if (childCount == 0)
		{
			fillList(mLeft, mRight, false);
		}
		else
		{
			// Children that asked for layout are measured again before relayout clears the group
			// and lays out again.
			if (mMVG.isLayoutRequested())
			{
				View child;
				for (int i = 0; i < childCount; i++)
				{
					child = mVG.getChildAt(i);
					if (child.isLayoutRequested())
					{
						childMeasure(child, getLayoutParams(child));
					}
				}
				relayout();
			}
			else
			{
				// Scroll pass: columns outside the rectangle are dropped first, so the edge
				// children used below belong to columns still in view.
				removeNonVisibleViews();
				if (mVG.getChildCount() == 0)
				{
					fillList(mLeft, mRight, false);
				}
				else
				{
					View firstChild = mMVG.getFirstChild();
					View lastChild = mMVG.getLastChild();
					// Ids are adapter positions set in childAddMeasureLayout, so first id - 1 and
					// last id + 1 are the next positions to show.
					fillListLeft(mLeft, firstChild.getId() - 1);
					fillListRight(mRight, lastChild.getId() + 1);
				}
			}
		}

	}

	private void fillList(int startX, int endX, boolean forwardMessageOrientation)
	{
		View child;
		int pos;
		int childLeft, childTop;
		Column column;
		int itemCount = mMVG.getItemCount();
		int columnsLength = mColumns.length;

		// The first column touching startX: startX 250, column width 90, inner 10 gives column 2
		// at left 200, starting at position 2 * mRowsCount.
		int columnIndex = Math.abs(startX / (mColumnWidth + mPaddingInner));
		int rowIndex = 0;
		childTop = 0;
		childLeft = columnIndex * (mColumnWidth + mPaddingInner);
		pos = columnIndex * mRowsCount;
		// Starting past the last item places nothing and skips the filled listener.
		if (pos >= itemCount)
		{
			return;
		}
		while (pos < itemCount)
		{
			child = mMVG.obtainView(pos, mViewRecycled, forwardMessageOrientation);
			childAddMeasureLayout(child, pos, childLeft, childTop, false, mViewRecycled.get(), true);
			column = mColumns[columnIndex];
			column.left = childLeft;
			column.right = childLeft + mColumnWidth;
			column.children[rowIndex] = child;
			childTop += mRowHeight + mPaddingInner;
			rowIndex++;
			pos++;

			// The end check runs only at column boundaries, so a started column is always filled
			// until its rows or the items run out; a column whose left edge equals endX is still
			// filled.
			if (rowIndex >= mRowsCount)
			{
				rowIndex = 0;
				columnIndex++;
				childTop = 0;
				childLeft += mColumnWidth + mPaddingInner;
				if (childLeft > endX || columnIndex >= columnsLength)
				{
					break;
				}
			}
		}

		if (mOnLayoutFilledListener != null)
		{
			mOnLayoutFilledListener.onLayoutFilled();
		}
	}

	private void fillListRight(int endX, int startPos)
	{
		View child;
		int childLeft, childTop;
		int itemCount = mMVG.getItemCount();
		// Continues with the column holding startPos but always starts at row 0 and top 0; the
		// left edge is checked before each item, so filling stops once a column starts at or past
		// endX.
		int column = startPos / mRowsCount;
		int row = 0;
		childLeft = column * (mColumnWidth + mPaddingInner);
		Column col;
		for (childTop = 0; startPos < itemCount;)
		{
			if (childLeft >= endX)
			{
				break;
			}
			child = mMVG.obtainView(startPos, mViewRecycled, false);
			childAddMeasureLayout(child, startPos, childLeft, childTop, false, mViewRecycled.get(), true);
			col = mColumns[column];
			col.left = childLeft;
			col.right = childLeft + mColumnWidth;
			col.children[row] = child;
			childTop += mRowHeight + mPaddingInner;
			row++;
			startPos++;
			if (row >= mRowsCount)
			{
				row = 0;
				childTop = 0;
				column++;
				childLeft += mColumnWidth + mPaddingInner;
			}
		}
	}

	private void fillListLeft(int startX, int startPos)
	{
		View child;
		int childLeft, childTop;
		int column = startPos / mRowsCount;
		// Walks positions backward from startPos's own row and column, bottom to top, then to the
		// previous column. It stops once a column lies wholly left of startX: startX 300, width 90
		// stops when childLeft is at most 210.
		int row = startPos % mRowsCount;
		childLeft = column * (mColumnWidth + mPaddingInner);
		childTop = row * (mRowHeight + mPaddingInner);
		Column col;
		while (startPos >= 0)
		{
			if (childLeft <= startX - mColumnWidth)
			{
				break;
			}
			child = mMVG.obtainView(startPos, mViewRecycled, false);
			childAddMeasureLayout(child, startPos, childLeft, childTop, true, mViewRecycled.get(), true);
			col = mColumns[column];
			col.left = childLeft;
			col.right = childLeft + mColumnWidth;
			col.children[row] = child;
			childTop -= mRowHeight + mPaddingInner;
			row--;
			startPos--;
			if (row < 0)
			{
				row = mRowsCount - 1;
				childTop = row * (mRowHeight + mPaddingInner);
				column--;
				childLeft -= mColumnWidth + mPaddingInner;
			}
		}
	}

	/**
	 * Starting from the first child, removes whole columns whose right edge lies before mLeft,
	 * moving on to the new first child's column until that column repeats or no child remains; the
	 * same is then done from the last child for columns starting after mRight. A child's column is
	 * its id divided by mRowsCount.
	 */
	private void removeNonVisibleViews()
	{
		View firstChild = mMVG.getFirstChild();
		if (firstChild != null)
		{
			Column col = mColumns[firstChild.getId() / mRowsCount];
			while (col.right < mLeft)
			{
				for (int i = 0; i < mRowsCount; i++)
				{
					mMVG.removeChild(col.children[i]);
					col.children[i] = null;
				}
				firstChild = mMVG.getFirstChild();
				if (firstChild != null)
				{
					Column nextCol = mColumns[firstChild.getId() / mRowsCount];
					if (nextCol != col)
					{
						col = nextCol;
					}
					else
					{
						break;
					}
				}
				else
				{
					break;
				}
			}
		}
		View lastChild = mMVG.getLastChild();
		if (lastChild != null)
		{
			Column col = mColumns[lastChild.getId() / mRowsCount];
			while (col.left > mRight)
			{
				for (int i = 0; i < mRowsCount; i++)
				{
					mMVG.removeChild(col.children[i]);
					col.children[i] = null;
				}
				lastChild = mMVG.getLastChild();
				if (lastChild != null)
				{
					Column nextCol = mColumns[lastChild.getId() / mRowsCount];
					if (nextCol != col)
					{
						col = nextCol;
					}
					else
					{
						break;
					}
				}
				else
				{
					break;
				}
			}
		}

	}
}
