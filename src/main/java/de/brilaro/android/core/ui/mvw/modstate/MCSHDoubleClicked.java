/*
 * Reports double taps on child views. On onDoubleTap it takes the child last recorded by the
 * shared MCSHPressed handler, remembers it and passes its id as the position to each registered
 * listener. Unlike the other handlers it holds no view group, so it does no hit testing of its own
 * and relies entirely on the press handler's state.
 */
package de.brilaro.android.core.ui.mvw.modstate;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class MCSHDoubleClicked implements ModularChildrenStateHandler, GestureDetector.OnDoubleTapListener {
	private MCSHPressed mPressedHandler; ///< pressed state handler is needed to determine child which need to be notified for double tap event as reference
	private View mLastDoubleClickedView;
	private ArrayList<MCSHDoubleClickedListener> mListener;

	public MCSHDoubleClicked(MCSHPressed pressedHandler) {
		mPressedHandler = pressedHandler;
	}

	public void restoreState(View child) {
	}

	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	public boolean onDoubleTap(MotionEvent e) {		
		View v = mPressedHandler.getLastPressedView();
		// Any recorded child counts here, enabled or not; with none recorded, the double tap is
		// left unconsumed.
		if (v != null) {
			mLastDoubleClickedView = v;
			dispatchOnDoubleClicked(v.getId());

			return true;
		}
		return false;
	}

	public View getLastDoubleClickedView() {
		return mLastDoubleClickedView;
	}

	private final void dispatchOnDoubleClicked(int position) {
		if (mListener != null) {
			for (MCSHDoubleClickedListener l : mListener) {
				l.onDoubleClicked(position);
			}
		}
	}

	public void registerListner(MCSHDoubleClickedListener l) {
		// The list is created on the first registration; the same listener may be added twice and
		// is then called twice.
		if (mListener == null) {
			mListener = new ArrayList<MCSHDoubleClickedListener>();
		}
		mListener.add(l);
	}

	public void unregisterListener(MCSHDoubleClickedListener l) {
		if (mListener != null) {
			mListener.remove(l);
		}
	}

	public void clearListener() {
		if (mListener != null) {
			mListener.clear();
		}
	}

	public void clear() {
		mLastDoubleClickedView = null;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	public interface MCSHDoubleClickedListener {
		public void onDoubleClicked(int position);
	}
}
