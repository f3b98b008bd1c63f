/*
 * Tracks which child of the view group is under the finger and drives its pressed state from raw
 * touch events. A down event hit-tests the children and records the hit child both as the current
 * press and as the last press; up, cancel or a move beyond the touch slop release only the current
 * press. The last press therefore outlives the gesture, and the click, double-click, long-press
 * and selection handlers read it through getLastPressedView. Each child's id is used as its item
 * position.
 */
package de.brilaro.android.core.ui.mvw.modstate;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import de.brilaro.android.core.ui.mvw.ModularViewGroup;

public class MCSHPressed extends MCSHBasic implements GestureDetector.OnGestureListener
{
	private View mViewPressed; ///< current pressed cHild View
	/**
	 * Only the next down event or clear replaces this, never up, cancel or slop; a down that hits
	 * no child sets it to null.
	 */
	private View mViewPressedLast; ///< used for checking in move events

	private int mPressedItemPosition; ///< current pressed ID of the child
	private int mPressedLastItemPosition; ///< used for checking in move events
	private int mTouchScrollSlop;
	private float mTouchDownX;
	private float mTouchDownY;

	public MCSHPressed(ModularViewGroup mvg)
	{
		super(mvg);

		mViewPressed = null;
		mViewPressedLast = null;
		mPressedItemPosition = -1;
		mPressedLastItemPosition = -1;

		ViewConfiguration vc = ViewConfiguration.get(mvg.getViewGroup()
				.getContext());
		mTouchScrollSlop = vc.getScaledTouchSlop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean handled = false;

		int action = event.getAction();

		if (action == MotionEvent.ACTION_DOWN)
		{
			handled |= pressChildAt((int) event.getX(), (int) event.getY());

			mTouchDownX = event.getX();
			mTouchDownY = event.getY();
		}

		// The slop check is false for any action other than move; once released, mViewPressed is
		// null, so this block runs at most once per press.
		if ((action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_CANCEL || isOutsideScrollSlop(event))
				&& mViewPressed != null)
		{
			mViewPressed.setPressed(false);
			mViewPressed = null;
			mPressedItemPosition = -1;

			handled = true;
		}

		return handled;
	}

	private boolean isOutsideScrollSlop(MotionEvent event)
	{

		boolean result = false;
		if (event.getAction() == MotionEvent.ACTION_MOVE)
		{
			float x = event.getX() - mTouchDownX;
			float y = event.getY() - mTouchDownY;

			// This is the straight-line distance from the down point: with a slop of 8 px, a move
			// of 6 px right and 6 px down gives about 8.49 and releases the press.
			double len = Math.sqrt(x * x + y * y);
			if (len > mTouchScrollSlop)
			{
				result = true;
			}
		}

		return result;
	}

	private boolean pressChildAt(int x, int y)
	{
		boolean result = true;

		if (mViewPressed != null)
			mViewPressed.setPressed(false);

		mViewPressed = null;
		mViewPressed = getFirstChildHit(x, y);

		mViewPressedLast = mViewPressed;

		if (mViewPressed != null)
		{
			mViewPressed.setPressed(true);

			mPressedLastItemPosition = mPressedItemPosition = mViewPressed
					.getId();
		} else
		{
			result = false;
		}

		return result;
	}

	public View getPressedView()
	{
		View view = null;

		if (mViewPressed != null)
		{
			// A view whose id no longer matches the stored position now stands for another item,
			// so the reference is dropped and null returned; for example, a view pressed with id 3
			// and later rebound to id 5.
			if (mViewPressed.getId() != mPressedItemPosition)
			{
				mViewPressed = null;
			} else
			{
				view = mViewPressed;
			}
		}

		return view;
	}

	public int getPressedItemPosition()
	{
		return mPressedItemPosition;
	}

	public View getLastPressedView()
	{
		View view = null;

		if (mViewPressedLast != null)
		{
			if (mViewPressedLast.getId() != mPressedLastItemPosition)
			{
				mViewPressedLast = null;
			} else
			{
				view = mViewPressedLast;
			}
		}

		return view;
	}

	@Override
	public void restoreState(View child)
	{
		if (child.getId() == mPressedItemPosition)
		{
			child.setPressed(true);
			mViewPressed = child;
		} else
		{
			child.setPressed(false);
			if (child == mViewPressed)
				mViewPressed = null;
		}
	}

	@Override
	public boolean onDown(MotionEvent arg0)
	{
		return false;
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3)
	{
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0)
	{
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3)
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0)
	{
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0)
	{
		return false;
	}

	@Override
	public void clear()
	{
		mViewPressed = null;
		mViewPressedLast = null;
		mPressedItemPosition = -1;
		mPressedLastItemPosition = -1;
	}
}
