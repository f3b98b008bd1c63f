package de.brilaro.android.core.ui.mvw.model;

import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;

import de.brilaro.android.core.ui.model.ListAdapter;

import java.util.ArrayList;

/**
 * Abstract implementation of {@link ListAdapter} providing a set of observers.
 * 
 */
public abstract class MVAbsAdapter implements ListAdapter
{
	/**
	 * Bound to the main looper, so every posted dispatch runs on the UI thread whatever thread
	 * called notify.
	 */
	private Handler			mHandler					= new Handler(Looper.getMainLooper());

	private boolean			mNotifyDataSetChangedEnabled	= true;
	private boolean			mNotifyDataSetInvalidatedEnabled	= true;
	private boolean			mNotifyDataSetAddedEnabled	= true;

	/**
	 * Guarded by its own monitor. Registration, removal and every dispatch lock it, so the list
	 * never changes during a notification from another thread.
	 */
	private ArrayList<DataSetObserver> mDataSetObservers			= new ArrayList<DataSetObserver>();

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer)
	{
		// Null is rejected here, so the dispatch loops never meet a null entry.
		if (observer == null)
		{
			throw new IllegalArgumentException("The observer is null.");
		}
		synchronized (mDataSetObservers)
		{
			// A duplicate registration throws instead of being ignored, so each observer gets each
			// event exactly once.
			if (mDataSetObservers.contains(observer))
			{
				throw new IllegalStateException("Observer " + observer + " is already registered.");
			}
			mDataSetObservers.add(observer);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer)
	{
		if (observer == null)
		{
			throw new IllegalArgumentException("The observer is null.");
		}
		synchronized (mDataSetObservers)
		{
			int index = mDataSetObservers.indexOf(observer);
			if (index == -1)
			{
				throw new IllegalStateException("Observer " + observer + " was not registered.");
			}
			if (mDataSetObservers != null)
			{
				mDataSetObservers.remove(observer);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEmpty()
	{
		return getCount() == 0;
	}

	/***
	 * Calls all {@link DataSetObserver#onChanged()} registered at this adapter. If this is not called by the same thread
	 * as the main looper, it will post it at the main thread. This method can be disabled by {@link #setNotifyDataSetChangedEnabled(boolean)}.
	 */
	public void notifyDataSetChanged()
	{
		if (!mNotifyDataSetChangedEnabled)
		{
			return;
		}
		// The enable flag is read when notify is called, not when the posted runnable runs.
		// Disabling later does not cancel an event already posted.
		if (Thread.currentThread() != Looper.getMainLooper().getThread())
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					synchronized (mDataSetObservers)
					{
						dispatchOnChanged();
					}
				}
			});
		}
		else
		{
			// The lock is taken on the main thread too, so another thread cannot register or
			// unregister mid-dispatch.
			synchronized (mDataSetObservers)
			{
				dispatchOnChanged();
			}
		}
	}

	/***
	 * Calls all {@link DataSetObserver#onInvalidated()} registered at this adapter. If this is not called by the same thread
	 * as the main looper, it will post it at the main thread. This method can be disabled by {@link #setNotifyDataSetInvalidatedEnabled(boolean)}. 
	 */
	public void notifyDataSetInvalidated()
	{
		if (!mNotifyDataSetInvalidatedEnabled)
		{
			return;
		}
		if (Thread.currentThread() != Looper.getMainLooper().getThread())
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					synchronized (mDataSetObservers)
					{
						dispatchOnInvalidated();
					}
				}
			});
		}
		else
		{
			synchronized (mDataSetObservers)
			{
				dispatchOnInvalidated();
			}
		}
	}
	
	
	/***
	 * Calls all {@link MVDataSetObserver#onAdded()} registered at this adapter. If this is not called by the same thread
	 * as the main looper, it will post it at the main thread. Observers which are no {@link MVDataSetObserver} get
	 * {@link DataSetObserver#onInvalidated()} instead.
	 */
	public void notifyDataSetAdded()
	{
		if (!mNotifyDataSetAddedEnabled)
		{
			return;
		}
		if (Thread.currentThread() != Looper.getMainLooper().getThread())
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					synchronized (mDataSetObservers)
					{
						dispatchOnAdded();
					}
				}
			});
		}
		else
		{
			synchronized (mDataSetObservers)
			{
				dispatchOnAdded();
			}
		}
	}

	private void dispatchOnAdded()
	{
		// Walks backwards by index. The lock is reentrant, so an observer may unregister itself
		// from its callback on the same thread without skipping the remaining lower entries.
		for (int i = mDataSetObservers.size() - 1; i >= 0; i--)
		{
			DataSetObserver ds = mDataSetObservers.get(i);
			// Plain observers have no onAdded, so they get onInvalidated as the nearest event.
			if (ds instanceof MVDataSetObserver)
			{
				((MVDataSetObserver) ds).onAdded();
			}
			else
			{
				ds.onInvalidated();
			}
		}
	}
	
	private void dispatchOnChanged()
	{
		for (int i = mDataSetObservers.size() - 1; i >= 0; i--)
		{
			mDataSetObservers.get(i).onChanged();
		}
	}

	private void dispatchOnInvalidated()
	{
		for (int i = mDataSetObservers.size() - 1; i >= 0; i--)
		{
			mDataSetObservers.get(i).onInvalidated();
		}
	}

	/**
	 * Enables or disables the {@link #notifyDataSetInvalidated()} function. If you call
	 * this with false, you have to ensure that you will never call {@link #notifyDataSetInvalidated()} or expect internal inconsitencies. 
	 */
	protected void setNotifyDataSetInvalidatedEnabled(boolean enableFlag)
	{
		mNotifyDataSetInvalidatedEnabled = enableFlag;
	}

	/**
	 * Enables or disables the {@link #notifyDataSetChanged()} function. If you call
	 * this with false, you have to ensure that you will never call {@link #notifyDataSetChanged()} or expect internal inconsitencies. 
	 */
	protected void setNotifyDataSetChangedEnabled(boolean enableFlag)
	{
		mNotifyDataSetChangedEnabled = enableFlag;
	}
	
}
