/*
 * Lays out the items of a ModularViewGroup as a grid of equal cells, filled left to right and then
 * top to bottom. measure takes the column count either as a fixed count or from a desired column
 * width, derives the row count from the item count, and sizes the cells for each measure mode,
 * optionally from an aspect ratio. It also keeps a Row array recording each row's top, bottom and
 * views. layoutNormal then fills the viewport, re-measures children, or drops off-screen rows and
 * fills around the remaining children. Each child's id is set to its item position, and rows are
 * found by dividing that id by the column count, so measure must run before layout.
 */
package de.brilaro.android.core.ui.mvw.modlay;

import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.mvw.ModularViewGroup;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.RefBoolean;

/**
 * This ModularLayout describes a layout as a vertical grid grouped by rows and columns.
 * Items flow from left to right, top to bottom.
 * <p>
 * The child view will be displayed with a fixed
 * column width and row height. The number of columns and rows is distributed so that the
 * whole children matches a given size. The size is either the surrounding view or the wrapped
 * content constrained by the currently available size.
 * </p>
 */
public class MLGridVertFixedSize extends MLBasic<MLListLayoutParams> {
	private static final boolean DEBUG = false;

	/**
	 * Per-row cache indexed by row number; it is only replaced when too short, so it can be longer
	 * than mRowsCount.
	 */
	private Row mRows[];
	
	/**
	 * Cell size actually used by childMeasure and placement, set by measure from the desired
	 * values below.
	 */
	private int mColumnWidth;
	private int mRowHeight;
	private int mRowsCount;
	private int mColumnsCount;


	/**
	 * Sizes returned by getMeasuredWidth and getMeasuredHeight; measure resets them to -1 before
	 * computing them.
	 */
	protected int mWidth = 0;
	protected int mHeight = 0;

	/**
	 * Desired inputs, where -1 means unset; the column count is used only when positive, and the
	 * aspect ratio overrides the row height when positive.
	 */
	private int mColumnWidthDesired = -1;
	private int mRowHeightDesired = -1;
	private int mColumnsCountDesired = -1;
	private float mAspectRatioDesired = -1;
	/**
	 * Filled by obtainView to report whether the returned view was recycled, then read straight
	 * after each call.
	 */
	private RefBoolean mViewRecycled = new RefBoolean();
	/**
	 * Gap between neighbouring cells, both across and down; the grid's outer edges get no gap.
	 */
	private int mPaddingInner = 0;
	
	public MLGridVertFixedSize(ModularViewGroup mvg, int desiredColumnWidth, int desiredRowHeight) {
		super(mvg);
		
		mColumnWidthDesired = desiredColumnWidth;
		mRowHeightDesired = desiredRowHeight;
	}
	
	public void setDesiredSize(int columnWidth, int rowHeight) {
		mColumnWidthDesired = columnWidth;
		mRowHeightDesired = rowHeight;
		mVG.requestLayout();
	}
	
	public void setDesiredColumnWidthAndAspectRatio(int columnWidth, float aspectRatio) {
		mColumnWidthDesired = columnWidth;
		mAspectRatioDesired = aspectRatio;
	}
	
	public void setDesiredColumnsCountAndRowHeight(int columnsCount, int rowHeight) {
		mColumnsCountDesired = columnsCount;
		mRowHeightDesired = rowHeight;
	}
	
	public void setDesiredColumnsCountAndAspectRatio(int columnsCount, float aspectRatio) {
		mColumnsCountDesired = columnsCount;
		mAspectRatioDesired = aspectRatio;
	}	
	
	public void setPaddingInner(int padding) {
		mPaddingInner = padding;
	}
	public int getPaddingInner() {
		return mPaddingInner;
	}

	@Override
	public void measure(int widthMeasureSpec, int heightMeasureSpec) {
		int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
		int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
		// Available content size inside the paddings; every cell computation below works in these
		// coordinates.
		int w = MeasureSpec.getSize(widthMeasureSpec) - mPaddingLeft - mPaddingRight;
		int h = MeasureSpec.getSize(heightMeasureSpec) - mPaddingTop - mPaddingBottom;
		mWidth = -1;
		mHeight = -1;

		// determine column count
		int columnsCount;
		int itemCount = mMVG.getItemCount();
		if (mColumnsCountDesired > 0) {
			columnsCount = mColumnsCountDesired;
			// A fixed column count derives the column width from the available width, e.g. w=400,
			// 4 columns, inner padding 8: (400 - 3*8)/4 = 94.
			mColumnWidthDesired = (w - (columnsCount - 1) * mPaddingInner) / columnsCount;
		} else {
			// As many columns as fit when each takes its width plus one gap, e.g. w=400, width 90,
			// gap 10: 400/100 = 4, and 4*100-10 = 390 still fits.
			columnsCount = w / (mColumnWidthDesired + mPaddingInner);
			if((columnsCount * (mColumnWidthDesired + mPaddingInner)) - mPaddingInner > w)
				columnsCount--;

			// At least one column, which also keeps the divisions by the column count below away
			// from zero.
			if (columnsCount == 0)
				columnsCount = 1;
		}

		
		// determine row count & regenerate all row & column structures
		int rowsCount = itemCount / columnsCount;
		if (itemCount % columnsCount > 0)
			rowsCount++;
		// Row structures are only touched when the grid shape changes; an existing array that is
		// long enough is reused and its rows only grow their column slots.
		if ((rowsCount != mRowsCount)
				|| (columnsCount != mColumnsCount)) {
			boolean newArray = false;
			if (mRows == null || mRows.length < rowsCount) {
				mRows = new Row[rowsCount];
				newArray = true;
			}
			if (newArray) {
				for (int i = 0; i < rowsCount; i++) {
					mRows[i] = new Row(columnsCount);
				}
			} else {
				for (int i = 0; i < rowsCount; i++) {
					mRows[i].setColumnsCount(columnsCount);
				}
			}
			mRowsCount = rowsCount;
			mColumnsCount = columnsCount;
		}
		
		// determine sizes (actually the modes)
		if (modeWidth == MeasureSpec.EXACTLY) {
			mWidth = w;
			// The width is split evenly, then each column gives up its share of the gaps, e.g.
			// w=400, 4 columns, gap 8: 100 - 3/4*8 = 94.
			mColumnWidth = w / mColumnsCount;
			if(mColumnsCount>1)
				mColumnWidth = (int) (mColumnWidth - ((float)(mColumnsCount-1))/mColumnsCount * mPaddingInner);
		} else if (modeWidth == MeasureSpec.AT_MOST) {
			// The desired width is capped at the available width, and the grid reports its natural
			// width, e.g. 4 columns of 90 with gap 10 and no padding: 4*100-10 = 390.
			mColumnWidthDesired = Math.min(mColumnWidthDesired, w);
			mWidth = mColumnsCount * (mColumnWidthDesired+mPaddingInner) - mPaddingInner + mPaddingLeft + mPaddingRight;
			mColumnWidth = mColumnWidthDesired;
		} else {
			mWidth = mColumnsCount * (mColumnWidthDesired+mPaddingInner) - mPaddingInner + mPaddingLeft + mPaddingRight;
			mColumnWidth = mColumnWidthDesired;
		}
		
		if (modeHeight == MeasureSpec.EXACTLY) {
			mHeight = h;
			// an empty grid has no rows to share the height; rows share it minus the gaps, e.g.
			// h=200, 2 rows, gap 10: (200 - 10)/2 = 95.
			mRowHeight = mRowsCount > 0 ? (h - (mRowsCount - 1) * mPaddingInner) / mRowsCount : 0;
		} else if (modeHeight == MeasureSpec.AT_MOST) {
			// A positive aspect ratio replaces the desired row height, e.g. column width 90 and
			// ratio 1.5 give 135.
			if (mAspectRatioDesired > 0)
				mRowHeightDesired = (int) (mColumnWidth * mAspectRatioDesired);
			mRowHeightDesired = Math.min(mRowHeightDesired, h);
			mHeight = mRowsCount * (mRowHeightDesired+mPaddingInner) - mPaddingInner + mPaddingTop + mPaddingBottom;
			mRowHeight = mRowHeightDesired;
		} else {
			if (mAspectRatioDesired > 0)
				mRowHeightDesired = (int) (mColumnWidth * mAspectRatioDesired);
			mHeight = mRowsCount * (mRowHeightDesired+mPaddingInner) - mPaddingInner + mPaddingTop + mPaddingBottom;
			mRowHeight = mRowHeightDesired;
		}
	}

	@Override
	public void clear() {
		// Only the views held in the Row cache are forgotten; the views stay in the view group.
		for (int i = 0; i < mRowsCount; i++) {
			Row row = mRows[i];
			for (int j = 0; j < mColumnsCount; j++) {
				row.children[j] = null;

			}
		}
	}
	
	@Override
	public void childMeasure(View child, MLListLayoutParams params) {
		// Every child gets exactly one cell's size, whatever its own layout params ask for.
		int specWidth = MeasureSpec.makeMeasureSpec(mColumnWidth,
				MeasureSpec.EXACTLY);
		int specHeight = MeasureSpec.makeMeasureSpec(mRowHeight,
				MeasureSpec.EXACTLY);
		child.measure(specWidth, specHeight);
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
		// Children without params get a WRAP_CONTENT MLListLayoutParams attached so later calls
		// see the same object.
		MLListLayoutParams result = (MLListLayoutParams) child
				.getLayoutParams();
		if (result == null) {
			result = createLayoutParams();
			child.setLayoutParams(result);
		}
		return result;
	}

	@Override
	public int getMeasuredWidth() {
		return mWidth;
	}

	@Override
	public int getMeasuredHeight() {
		return mHeight;
	}

	@Override
	protected String getName() {
		return "Modular Layout Grid Vertical Fixed Size";
	}

	
	/**
	 * Center is the only gravity offered; childAddMeasureLayout is the place that honours it.
	 */
	private static int[] SUPPORTED_GRAVITY = { Gravity.CENTER } ;
	@Override 
	protected int[] getSupportedGravityModes() {
		return SUPPORTED_GRAVITY;
	}
	
	/**
	 * Adds one child to the view group at a grid position, measures it when needed and places it
	 * in its cell; left and top are row coordinates that do not yet include padding.
	 */
	private void childAddMeasureLayout(View child, int position, int left,
			int top, boolean aboveTop, boolean viewWasRecycled,
			boolean forceMeasure) {
		boolean needToMeasure;
		if (forceMeasure || child.isLayoutRequested()) {
			needToMeasure = true;
		} else {
			needToMeasure = false;
		}

		MLListLayoutParams params = getLayoutParams(child);
		// The id carries the item position; layoutNormal and removeNonVisibleViews derive rows and
		// neighbouring positions from it.
		child.setId(position);
		// Children placed above the current top go in at index -1, the rest at index 0.
		int index = aboveTop ? -1 : 0;
		// A recycled view that was added before is only re-attached; otherwise it is added and
		// marked, so the next recycle takes the attach path.
		if (viewWasRecycled & params.viewAdded) {
			mMVG.attachViewToParent(child, index, params);
			child.invalidate();
		} else {
			mMVG.addViewInLayout(child, index, params, true);
			params.viewAdded = true;
		}
		// Every call in this class passes forceMeasure as true, so the else branch is reached only
		// by other callers.
		if (needToMeasure) {
			// Measure if necessary
			child.forceLayout();
			childMeasure(child, params);
		} else {
			// Just cleanup Flags
			mMVG.cleanupLayoutState(child);
		}

		// Place the child
		int w = child.getMeasuredWidth();
		int h = child.getMeasuredHeight();



		left += mPaddingLeft;
		top += mPaddingTop;
		// Centering shifts the child inside its cell, e.g. cell 94 wide and child 80 wide: 94/2 -
		// 80/2 = 7.
		if (mGravity == Gravity.CENTER) {
			left += mColumnWidth / 2 - (w / 2);
			top += mRowHeight / 2 - (h / 2);
		}

		child.layout(left + params.leftMargin, top + params.topMargin, left + w
				+ params.leftMargin, top + h + params.topMargin);

		mMVG.restoreState(child);
		if (mOnAddViewListener != null) {
			mOnAddViewListener.onAddView(child);
		}
	}
	
	@Override
	protected void layoutNormal() {
		int childCount = mVG.getChildCount();
		// A row height below one means measure has produced no usable cells yet; it also keeps
		// fillList from dividing by zero when the gap is zero.
		if (mRowHeight < 1) {
			// nothing to lay out yet
		} else if (childCount == 0) {
			fillList(mTop, mBottom, false);
		} else if (mMVG.isLayoutRequested()) {
			View child;
			for (int i = 0; i < childCount; i++) {
				child = mVG.getChildAt(i);
				// Only children that asked for a layout are measured again before the whole layout
				// is redone.
				if (child.isLayoutRequested()) {
					childMeasure(child, getLayoutParams(child));
				}
			}
			relayout();	
		} else {
			// Scroll path: rows outside the viewport go first, then the gaps above the first and
			// below the last remaining child are filled by item position.
			removeNonVisibleViews();
			if(mVG.getChildCount()==0) {
				fillList(mTop, mBottom, false);
			} else {
				View firstChild = mMVG.getFirstChild();
				View lastChild = mMVG.getLastChild();
				fillListUp(mTop, firstChild.getId() - 1);
				fillListDown(mBottom, lastChild.getId() + 1);
			}
		}
	}
	
	/**
	 * One grid row in content coordinates without padding, holding one view slot per column;
	 * setColumnsCount only grows the slots.
	 */
	private class Row {
		int top;
		int bottom;
		View[] children;
		public Row(int columnsCount) {
			children = new View[columnsCount];
		}
		public void setColumnsCount(int columnsCount) {
			if (columnsCount>children.length) {
				children = new View[columnsCount];
			}
		}
	}

	/**
	 * Fills from the row under top downward, e.g. top=450, row height 90, gap 10: 450/100 = row 4
	 * at t=400, starting with item 4*columns.
	 */
	private void fillList(int top, int bottom, boolean inThread) {
		int t = 0;
		int itemCount = mMVG.getItemCount();
		int row = Math.abs(top / (mRowHeight + mPaddingInner));
		int column = 0;
		int l = 0;
		t += row * (mRowHeight + mPaddingInner);

		int childIndex = row * mColumnsCount;
		if (childIndex >= itemCount)
			return;
		int rowsLength = mRows.length;
		child: for (int i = childIndex; i < itemCount; i++) {
			View child = mMVG.obtainView(i, mViewRecycled, inThread);
			childAddMeasureLayout(child, i, l, t, false, mViewRecycled.get(),
					true);
			Row r = mRows[row];
			r.top = t;
			r.bottom = t + mRowHeight;
			r.children[column] = child;

			l += mColumnWidth + mPaddingInner;
			column++;
			if (column >= mColumnsCount) {
				row++;
				column = 0;
				l = 0;
				t += mRowHeight + mPaddingInner;

				// Checked only after a full row, so the row crossing bottom is always completed.
				if (t > bottom) {
					// filled enough
					break child;
				}
				if (row >= rowsLength) {
					// full
					break child;
				}
			}
		}
		if (mOnLayoutFilledListener!=null)
			mOnLayoutFilledListener.onLayoutFilled();
	}

	/**
	 * Fills forward from an item position, starting at column 0 of that position's row, until the
	 * next row begins at or below bottom.
	 */
	private void fillListDown(int bottom, int position) {
		int t = 0;
		int itemCount = mMVG.getItemCount();
		int row = position / mColumnsCount;
		int column = 0;
		int l = 0;
		t += row * (mRowHeight + mPaddingInner);

		child: for (int i = position; i < itemCount; i++) {
			if(t>=bottom) {
				// fillListDown is already filled enough!
				break child;
			}
			View child = mMVG.obtainView(i, mViewRecycled, false); 
			childAddMeasureLayout(child, i, l, t, false, mViewRecycled.get(),
					true);
			Row r = mRows[row];
			r.top = t;
			r.bottom = t + mRowHeight;
			r.children[column] = child;

			l += mColumnWidth + mPaddingInner;
			column++;
			if (column >= mColumnsCount) {
				row++;
				column = 0;
				l = 0;
				t += mRowHeight + mPaddingInner;
			}
		}
	}

	/**
	 * Walks backward from an item position, using its real column, e.g. position 7 with 3 columns
	 * starts in row 2, column 1.
	 */
	private void fillListUp(int top, int position) {

		int row = position / mColumnsCount;
		int column = position % mColumnsCount;
		int t = row * (mRowHeight + mPaddingInner);
		int l = column * (mColumnWidth + mPaddingInner);

		child: for (int i = position; i >= 0; i--) {
			// Stops once the row lies wholly above the viewport, e.g. top=300 and row height 90
			// stop at t=210 or less.
			if(t<=top-mRowHeight) {
				// fillListUp is already filled enough!
				break child;
			}
			View child = mMVG.obtainView(i, mViewRecycled, false);
			
			childAddMeasureLayout(child, i, l, t, true, mViewRecycled.get(),
					true);
			Row r = mRows[row];
			r.top = t;
			r.bottom = t + mRowHeight;
			r.children[column] = child;

			l -= mColumnWidth + mPaddingInner;
			column--;
			if (column < 0) {
				row--;
				column = mColumnsCount - 1;
				l = column * (mColumnWidth + mPaddingInner);
				t -= mRowHeight + mPaddingInner;
			}
		}
	}

	/**
	 * Removes whole rows from both ends while they lie entirely outside mTop to mBottom, stopping
	 * when no children remain or the end child still maps to the same row.
	 */
	private void removeNonVisibleViews() {
		Row r, nextRow;
		View firstChild = mMVG.getFirstChild();
		if (firstChild != null) {
			r = mRows[firstChild.getId() / mColumnsCount];
			while (r.bottom < mTop) {
				for (int i = 0; i < mColumnsCount; i++) {
					mMVG.removeChild(r.children[i]);
					r.children[i] = null;
				}
				firstChild = mMVG.getFirstChild();
				if (firstChild == null)
					break;
				nextRow = mRows[firstChild.getId() / mColumnsCount];
				if (nextRow == r)
					break;
				r = nextRow;
			}
		}

		View lastChild = mMVG.getLastChild();
		if (lastChild != null) {
			r = mRows[lastChild.getId() / mColumnsCount];
			while (r.top > mBottom) {
				for (int i = 0; i < mColumnsCount; i++) {
					mMVG.removeChild(r.children[i]);
					r.children[i] = null;
				}
				View newLastChild = mMVG.getLastChild();
				if (newLastChild == null)
					break;
				nextRow = mRows[newLastChild.getId() / mColumnsCount];
				if (nextRow == r)
					break;
				r = nextRow;
			}
		}
	}

	@Override
	public void setViewRect(int left, int top, int right, int bottom, float z) {

		// The viewport is shifted by the left and top padding to match row coordinates, which
		// leave padding out until childAddMeasureLayout adds it.
		int xoffset = mPaddingLeft;
		int yoffset = mPaddingTop;
		super.setViewRect(left - xoffset, top - yoffset, right - xoffset, bottom - yoffset, z);
	}

	@Override
	public int getSpecificItemLeft(int specificItemPosition) {
		throw new NotYetImplementedException();
	}

	/**
	 * The top edge of the row holding the position, e.g. 2 columns, row height 90, inner padding
	 * 10: position 5 sits in row 2 at 200 plus the top padding.
	 */
	public int getSpecificItemTop(int position) {
		return mPaddingTop + (mColumnsCount < 1 ? 0 : position / mColumnsCount * (mRowHeight + mPaddingInner));
	}

	public int getRowHeight() {
		return mRowHeight;
	}
	
	@Override
	public void setLoadingChildrenLazy(boolean loadingChildrenLazy) {
	}
}
