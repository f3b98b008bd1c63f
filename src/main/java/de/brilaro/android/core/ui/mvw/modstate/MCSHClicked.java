/*
 * Turns a single tap into a click on a child view. It reads the child that the shared MCSHPressed
 * handler recorded at touch down and passes that child's id, as the position, to each registered
 * listener. Only onSingleTapUp has behaviour, while onTouchEvent and the other gesture callbacks
 * return false or do nothing, so the press handler must already have seen the down event for a tap
 * to resolve to a view.
 */
package de.brilaro.android.core.ui.mvw.modstate;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.core.ui.mvw.ModularViewGroup;

import java.util.ArrayList;

public class MCSHClicked extends MCSHBasic implements GestureDetector.OnGestureListener {
	private MCSHPressed mPressedHandler;
	private View mLastClickedView;
	private ArrayList<MCSHClickedListener> mListener;

	public MCSHClicked(ModularViewGroup mvg, MCSHPressed pressedHandler) {
		super(mvg);

		mPressedHandler = pressedHandler;
	}

	@Override
	public void restoreState(View child) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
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
		View v = mPressedHandler.getLastPressedView();
		// A disabled child is skipped and the tap is left unconsumed, so no listener hears of it
		// and the last clicked view keeps its old value.
		if (v != null && v.isEnabled()) {
			mLastClickedView = v;
			dispatchOnClicked(v.getId());

			return true;
		}
		return false;
	}

	public View getLastClickedView() {
		return mLastClickedView;
	}

	private final void dispatchOnClicked(int position) {
		if (mListener != null) {
			// Listeners are called in registration order; a listener must not register or
			// unregister inside onClicked, as the for-each iterator over the ArrayList would throw
			// ConcurrentModificationException.
			for (MCSHClickedListener l : mListener) {
				l.onClicked(position);
			}
		}
	}

	public void registerListner(MCSHClickedListener l) {
		if (mListener == null) {
			mListener = new ArrayList<MCSHClickedListener>();
		}
		mListener.add(l);
	}

	public void unregisterListener(MCSHClickedListener l) {
		if (mListener != null) {
			mListener.remove(l);
		}
	}

	public void clearListener() {
		if (mListener != null) {
			mListener.clear();
		}
	}
	
	@Override
	public void clear() {
		mLastClickedView = null;
	}

	public interface MCSHClickedListener {
		public void onClicked(int position);
	}
}
