package de.brilaro.android.core.collections;

import java.util.HashMap;

/**
 * Size-bounded cache. Subclasses supply storage and eviction order; this class keeps
 * mCurrentCacheSize and the per-key sizes in mSizeTracker in step with them.
 */
public abstract class MemCache<Key, Value extends MemCache.AllocatedObject>
{
	public interface AllocatedObject
	{
		public int getSize();

		public void free();
	}

	// sum of allocation object sizes
	protected int mCurrentCacheSize;
	protected int mMaxCache;

	protected int mEntries;

	protected String mName;

	protected HashMap<Key, Integer> mSizeTracker = new HashMap<Key, Integer>();

	private static final boolean DEBUG = false;

	public MemCache(String name, int maxCache)
	{
		this.mMaxCache = maxCache;
		this.mName = name;
	}

	/**
	 * externally synchronized
	 * 
	 * @param key
	 * @return
	 */
	public synchronized Value getFromCache(Key key)
	{
		return get(key);
	}

	/**
	 * stores the value under the given key, replacing a previous entry and evicting other entries if the cache is
	 * full. externally synchronized
	 * 
	 * @param key
	 */
	public synchronized void updateCache(Key key, Value value)
	{
		int size = 0;
		size += value.getSize();

		// Purging first frees a replaced value and subtracts its size before room is made, so a
		// key never counts twice.
		purgeFromCache(key);

		ensureBytes(size);

		mCurrentCacheSize += size;
		mSizeTracker.put(key, size);
		put(key, value);
		mEntries++;
	}

	/**
	 * purges all left traces from this key and removes it from cache. externally synchronized
	 * 
	 * @param key
	 */
	public synchronized void purgeFromCache(Key key)
	{
		Value value = get(key);
		if (value != null)
		{
			Integer size = mSizeTracker.remove(key);

			mCurrentCacheSize -= size;
			remove(key);
			value.free();

			mEntries--;
		}
	}

	private synchronized void ensureBytes(int size)
	{
		// A value at least as large as mMaxCache skips eviction and is stored anyway. Example: max
		// 100, current 80, new size 30 purges entries until current is at most 70.
		while ((mCurrentCacheSize + size) > mMaxCache && size < mMaxCache)
		{
			Key k = getNextKeyToPurge();
			purgeFromCache(k);
		}
	}

	protected abstract Value get(Key key);

	protected abstract void put(Key key, Value value);

	protected abstract Value remove(Key key);

	protected abstract Key getNextKeyToPurge();

	protected abstract void clearContent();

	public synchronized void clear()
	{
		// clearContent frees the stored values, then the counters are reset.
		mSizeTracker.clear();
		clearContent();
		mCurrentCacheSize = 0;
		mEntries = 0;
	}

	/**
	 * Clears the cache getAnd frees its references. Do not use any operations after this call!
	 */
	public synchronized void destroy()
	{
		clear();
	}

	/**
	 * 
	 * @return amount of bytes currently in use
	 */
	public int getBytes()
	{
		return mCurrentCacheSize;
	}
}
