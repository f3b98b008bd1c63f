package de.brilaro.android.views;

import android.os.Handler;
import android.view.View;

/**
 * A safer version of onclicklistener which debounces events once an event has
 * occurred
 */
public abstract class DebouncedOnClickListener implements View.OnClickListener
{
	private boolean mDisableWhileDebouncing = true;
	private boolean mResetDebounceOnEvent = false;
	private long mDebounceInterval = DEFAULT_DEBOUNCE_INTERVAL;
	private boolean mPendingClick;
	private Runnable mRemovePendingClick = new Runnable()
	{
		@Override
		public void run()
		{
			mPendingClick = false;
		}
	};

	public static final int DEFAULT_DEBOUNCE_INTERVAL = 1000;

	public DebouncedOnClickListener()
	{
	}

	/**
	 * @param disableWhileDebouncing Should the view be disabled for the amount of  {@code debounceInterval}?
	 */
	public DebouncedOnClickListener(boolean disableWhileDebouncing)
	{
		mDisableWhileDebouncing = disableWhileDebouncing;

	}

	/**
	 * @param debounceInterval             How long the debounce should last in ms
	 * @param disableWhileDebouncing       Should the view be disabled for the amount of {@code debounceInterval}?
	 * @param resetDebounceOnDuplicateEvent Should the debounce of a new event be reset?
	 */
	public DebouncedOnClickListener(long debounceInterval, boolean disableWhileDebouncing, boolean resetDebounceOnDuplicateEvent)
	{
		mDisableWhileDebouncing = disableWhileDebouncing;
		mDebounceInterval = debounceInterval;
		mResetDebounceOnEvent = resetDebounceOnDuplicateEvent;
	}

	@Override
	public final void onClick(final View v)
	{
		// getHandler() returns null while the view is not attached to a window; the click is then
		// dropped without starting a debounce or calling onClicked.
		final Handler handler = v.getHandler();
		if (handler == null)
		{
			return;
		}

		if (mPendingClick)
		{
			// Each click inside the interval restarts it from that click. With 1000 ms and clicks
			// at 0 and 800 ms, clicks stay blocked until 1800 ms.
			if (mResetDebounceOnEvent)
			{
				handler.removeCallbacks(mRemovePendingClick);
				handler.postDelayed(mRemovePendingClick, mDebounceInterval);
			}
			return;
		}
		// The flag is set before onClicked runs, so a click that arrives from inside onClicked is
		// ignored.
		mPendingClick = true;

		if (mDisableWhileDebouncing)
		{
			v.setEnabled(false);
			// This runnable re-enables the view and also ends the debounce.
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					v.setEnabled(true);
					mPendingClick = false;
				}
			}, mDebounceInterval);
		} else
		{
			handler.postDelayed(mRemovePendingClick, mDebounceInterval);
		}

		onClicked(v);
	}

	public abstract void onClicked(View v);
}
