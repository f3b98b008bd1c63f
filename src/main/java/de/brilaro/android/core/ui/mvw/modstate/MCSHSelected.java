/*
 * Keeps one selected child, identified by an id that doubles as the item position. The selection
 * changes on a single tap, taken from the child last recorded by the shared MCSHPressed handler,
 * or through selectByPositionItem, selectNext and selectPrevious. The stored position is what
 * counts; the cached view is only a shortcut, checked against it before use and rebuilt by id
 * lookup, so the selection survives recreated children when restoreState marks the matching one
 * selected. Listeners hear of tap-driven changes and of taps on the already selected child.
 */
package de.brilaro.android.core.ui.mvw.modstate;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.core.ui.mvw.ModularViewGroup;

import java.util.ArrayList;

public class MCSHSelected extends MCSHBasic implements GestureDetector.OnGestureListener {
	private View mSelectedView; ///< current selected child at gesture
	private int mSelectedViewItemPosition; ///< current selected ID of the child
	private MCSHPressed mPressedHandler; ///< gesture detector needs a ModularChildrenStateHandler which implements a listener to track pressed state
	private ArrayList<MCSHSelectedListener> mListener;
	private int mDefaultSelection = -1;

	public MCSHSelected(ModularViewGroup mvg, MCSHPressed pressedHandler) {
		super(mvg);
		mSelectedView = null;
		mSelectedViewItemPosition = -1;
		mPressedHandler = pressedHandler;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	public View getSelectedView() {
		View view = null;

		if (mSelectedView != null) {
			if (mSelectedView.getId() != mSelectedViewItemPosition) {
				mSelectedView = null;
			} else {
				view = mSelectedView;
			}
		}

		return view;
	}

	public int getSelectedItemPosition() {
		return mSelectedViewItemPosition;
	}

	@Override
	public void restoreState(View child) {
		if (child.getId() == mSelectedViewItemPosition) {
			child.setSelected(true);
			mSelectedView = child;
		} else {
			child.setSelected(false);
			if (child == mSelectedView)
				mSelectedView = null;
		}
	}

	/**
	 * Takes over the selected item position of another handler
	 */
	public void restoreState(MCSHSelected restored) {
		mSelectedViewItemPosition = restored.mSelectedViewItemPosition;
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		boolean result = true;
		View v = mPressedHandler.getLastPressedView();
		if (v != null) {
			// A tap on the child that is already selected changes nothing but is reported as
			// onClickedSelected.
			if (v.getId() == mSelectedViewItemPosition) {
				dispatchOnClickSelected(mSelectedViewItemPosition);
			} else {
				// now we will get a new selected view

				deselectLast();

				v.setSelected(true);
				mSelectedView = v;

				// The old position is kept so listeners get both values, for example 2 then 5
				// after tapping the child with id 5.
				int lastItemPosition = mSelectedViewItemPosition;
				mSelectedViewItemPosition = v.getId();
				dispatchOnSelectionChanged(lastItemPosition, mSelectedViewItemPosition);
			}
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Selects in position item
	 * 
	 * @return false if no child view exists for the given position
	 */
	public boolean selectByPositionItem(int positionItem) {
		boolean result = true;

		// Asking for the current position is a no-op that returns true without touching any view
		// or listener.
		if (positionItem != mSelectedViewItemPosition) {
			View nextView = mVG.findViewById(positionItem);
			if (nextView == null) {
				// deselect while the old position is still stored
				deselectLast();
				mSelectedView = null;
				result = false;
			} else {
				// deselect while the old position is still stored
				deselectLast();

				mSelectedView = nextView;
				mSelectedView.setSelected(true);
			}

			// The position is stored even when no child has that id, so a child created later gets
			// selected in restoreState; programmatic selection never notifies listeners.
			mSelectedViewItemPosition = positionItem;
		}
		return result;
	}

	/**
	 * Resets the logical selection state
	 */
	public void deselect() {
		deselectLast();

		mSelectedViewItemPosition = -1;
		mSelectedView = null;
	}

	/**
	 * Deselect last selected sub view
	 */
	private void deselectLast() {
		if (mSelectedViewItemPosition >= 0) {
			// A stale or missing cached view is refreshed by looking it up by the stored id, which
			// is why callers deselect before overwriting the position.
			if (mSelectedView == null || mSelectedView.getId() != mSelectedViewItemPosition) {
				mSelectedView = mVG.findViewById(mSelectedViewItemPosition);
			}

			if (mSelectedView != null) {
				mSelectedView.setSelected(false);
			} else {
				// If no child carries the old id, every direct child is cleared instead, so no
				// stale selected flag remains.
				for (int i = 0, len = mVG.getChildCount(); i < len; i++) {
					mVG.getChildAt(i).setSelected(false);
				}
			}
		}
	}

	public interface MCSHSelectedListener {
		public void onClickedSelected(int itemPosition);

		public void onSelectionChanged(int oldItemPosition, int newItemPosition);
	}

	private final void dispatchOnSelectionChanged(int oldItemPosition, int newItemPosition) {
		if (mListener != null && oldItemPosition != newItemPosition) {
			for (MCSHSelectedListener l : mListener) {
				l.onSelectionChanged(oldItemPosition, newItemPosition);
			}
		}
	}

	private final void dispatchOnClickSelected(int itemPosition) {
		if (mListener != null) {
			for (MCSHSelectedListener l : mListener) {
				l.onClickedSelected(itemPosition);
			}
		}
	}

	public void registerListner(MCSHSelectedListener l) {
		if (mListener == null) {
			mListener = new ArrayList<MCSHSelectedListener>();
		}
		mListener.add(l);
	}

	public void unregisterListener(MCSHSelectedListener l) {
		if (mListener != null) {
			mListener.remove(l);
		}
	}

	public void clearListener() {
		if (mListener != null) {
			mListener.clear();
		}
	}

	public boolean selectNext() {
		// From position 2 this asks for 3; if no child has id 3 it returns false, but the position
		// still moves to 3.
		return selectByPositionItem(mSelectedViewItemPosition + 1);
	}

	public boolean selectPrevious() {
		return selectByPositionItem(mSelectedViewItemPosition - 1);
	}

	@Override
	public void clear() {
		mSelectedView = null;
		// Only the fields are reset, to the default position (-1 unless
		// setDefaultSelectionPosition was called); view flags stay as they are until restoreState
		// runs for each child.
		mSelectedViewItemPosition = mDefaultSelection;
	}

	/**
	 * Stored default selection is restored if internal states will be cleared
	 */
	public void setDefaultSelectionPosition(int defaultSelectionPosition) {
		mDefaultSelection = defaultSelectionPosition;
		mSelectedViewItemPosition = defaultSelectionPosition;
	}
}
