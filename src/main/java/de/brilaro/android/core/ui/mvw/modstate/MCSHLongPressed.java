/*
 * Reports long presses on child views. When the gesture detector fires onLongPress, the child
 * recorded by the shared MCSHPressed handler at touch down is stored, and its id is passed as the
 * position to every registered listener. All other touch and gesture callbacks return false or do
 * nothing, so this handler never consumes events itself.
 */
package de.brilaro.android.core.ui.mvw.modstate;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.core.ui.mvw.ModularViewGroup;

import java.util.ArrayList;

public class MCSHLongPressed extends MCSHBasic implements GestureDetector.OnGestureListener {
	private MCSHPressed mPressedHandler;
	/**
	 * Holds the last long-pressed child; getLastLongPressedView returns it, and only a new long
	 * press on a recorded child replaces it.
	 */
	private View mLastClickedView;
	private ArrayList<MCSHLongPressedListener> mListener;

	public MCSHLongPressed(ModularViewGroup mvg, MCSHPressed pressedHandler) {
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
		View v = mPressedHandler.getLastPressedView();
		// onLongPress returns nothing, so when no child was hit at touch down the press is dropped
		// silently and no listener is called.
		if (v != null) {
			mLastClickedView = v;
			dispatchLongPressedClicked(v.getId());
		}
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
		return false;
	}

	@Override
	public void clear() {
			}
	
	public View getLastLongPressedView() {
		return mLastClickedView;
	}

	public interface MCSHLongPressedListener {
		public void onLongPressed(int position);
	}

	private final void dispatchLongPressedClicked(int position) {
		if (mListener != null) {
			for (MCSHLongPressedListener l : mListener) {
				l.onLongPressed(position);
			}
		}
	}

	public void registerListner(MCSHLongPressedListener l) {
		if (mListener == null) {
			mListener = new ArrayList<MCSHLongPressedListener>();
		}
		mListener.add(l);
	}

	public void unregisterListener(MCSHLongPressedListener l) {
		if (mListener != null) {
			mListener.remove(l);
		}
	}

	public void clearListener() {
		if (mListener != null) {
			mListener.clear();
		}
	}
}
