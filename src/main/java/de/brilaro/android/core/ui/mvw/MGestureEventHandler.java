/*
 * Fans out the callbacks of a single GestureDetector to a list of gesture listeners and a list of
 * double-tap listeners. The owner forwards touches to onTouchEvent, and the detector, built with
 * this object as both of its listeners, calls back here. Each callback iterates over a snapshot of
 * the matching list. The boolean callbacks OR the answers without short-circuiting, so every
 * listener sees every event.
 */
package de.brilaro.android.core.ui.mvw;

import android.content.Context;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * One GestureDetector whose gestures go to every registered listener (the widgets' MCSH*
 * handlers). A gesture counts as handled when any listener handled it.
 */
public class MGestureEventHandler implements OnGestureListener, OnDoubleTapListener
{
	private final GestureDetector				mDetector;
	/**
	 * Kept in registration order, without nulls or duplicates.
	 */
	private final ArrayList<OnGestureListener>	mGestureListeners	= new ArrayList<OnGestureListener>();
	private final ArrayList<OnDoubleTapListener>	mDoubleTapListeners	= new ArrayList<OnDoubleTapListener>();

	public MGestureEventHandler(Context context)
	{
		mDetector = new GestureDetector(context, this);
		mDetector.setOnDoubleTapListener(this);
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		// The result is what the detector reports, and the detector builds it from the combined
		// answers of the callbacks below.
		return mDetector.onTouchEvent(event);
	}

	public void registerGestureListener(OnGestureListener l)
	{
		// Null and an already registered listener are ignored, so each listener is called once per
		// event.
		if (l != null && !mGestureListeners.contains(l))
		{
			mGestureListeners.add(l);
		}
	}

	public void unregisterGestureListener(OnGestureListener l)
	{
		mGestureListeners.remove(l);
	}

	/**
	 * Double-tap listeners live in their own list and see only the three double-tap callbacks.
	 */
	public void registerDoubleTabListener(OnDoubleTapListener l)
	{
		if (l != null && !mDoubleTapListeners.contains(l))
		{
			mDoubleTapListeners.add(l);
		}
	}

	public void unregisterDoubleTabListener(OnDoubleTapListener l)
	{
		mDoubleTapListeners.remove(l);
	}

	public void clearListener()
	{
		mGestureListeners.clear();
		mDoubleTapListeners.clear();
	}

	private OnGestureListener[] gestureListeners()
	{
		// A copy, so a listener may register or unregister during a callback without disturbing
		// the loop; the change shows from the next event.
		return mGestureListeners.toArray(new OnGestureListener[mGestureListeners.size()]);
	}

	private OnDoubleTapListener[] doubleTapListeners()
	{
		return mDoubleTapListeners.toArray(new OnDoubleTapListener[mDoubleTapListeners.size()]);
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		boolean handled = false;
		for (OnGestureListener l : gestureListeners())
		{
			// The non-short-circuit |= calls every listener even after one returned true: with A
			// false and B true, both run and the result is true.
			handled |= l.onDown(e);
		}
		return handled;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
		// There is no result to combine; every listener is simply told.
		for (OnGestureListener l : gestureListeners())
		{
			l.onShowPress(e);
		}
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		boolean handled = false;
		for (OnGestureListener l : gestureListeners())
		{
			handled |= l.onSingleTapUp(e);
		}
		return handled;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		boolean handled = false;
		for (OnGestureListener l : gestureListeners())
		{
			handled |= l.onScroll(e1, e2, distanceX, distanceY);
		}
		return handled;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
		for (OnGestureListener l : gestureListeners())
		{
			l.onLongPress(e);
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		boolean handled = false;
		for (OnGestureListener l : gestureListeners())
		{
			handled |= l.onFling(e1, e2, velocityX, velocityY);
		}
		return handled;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		boolean handled = false;
		for (OnDoubleTapListener l : doubleTapListeners())
		{
			handled |= l.onSingleTapConfirmed(e);
		}
		return handled;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		boolean handled = false;
		for (OnDoubleTapListener l : doubleTapListeners())
		{
			handled |= l.onDoubleTap(e);
		}
		return handled;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e)
	{
		boolean handled = false;
		for (OnDoubleTapListener l : doubleTapListeners())
		{
			handled |= l.onDoubleTapEvent(e);
		}
		return handled;
	}
}
