package de.brilaro.android.core.collections;

import org.apache.commons.collections.map.LRUMap;

public class MemCacheLRU<Key, Value extends MemCache.AllocatedObject>
		extends
			MemCache<Key, Value>
{
	/**
	 * The map never evicts by itself; only the byte limit enforced in MemCache purges entries.
	 */
	private LRUMap mCache = new LRUMap(16384)
	{
		/**
		 * keys are treated as equal when they are equal by equals
		 */
		@Override
		protected boolean isEqualKey(Object key1, Object key2)
		{
			return key1.equals(key2);
		}

		@Override
		protected int hash(Object key)
		{
			return key.hashCode();
		}

		/**
		 * entries are only removed through MemCache, so the map grows past its size
		 */
		@Override
		protected boolean removeLRU(LinkEntry entry)
		{
			return false;
		}

	};

	public MemCacheLRU(String name, int maxCache)
	{
		super(name, maxCache);
	}

	@SuppressWarnings("unchecked")
	private Key getLRU()
	{
		return (Key) mCache.firstKey();
	}

	@SuppressWarnings("unchecked")
	private void used(Key key, Value value)
	{
		mCache.put(key, value);
	}

	@SuppressWarnings("unchecked")
	private Value used(Key key)
	{
		// A get on LRUMap counts as a use and moves the key to the most recently used position, so
		// cache hits change eviction order.
		return (Value) mCache.get(key);
	}

	@Override
	protected Value get(Key key)
	{
		return used(key);
	}

	@Override
	protected void put(Key key, Value value)
	{
		used(key, value);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Value remove(Key key)
	{
		return (Value) mCache.remove(key);
	}

	@Override
	protected Key getNextKeyToPurge()
	{
		return getLRU();
	}

	@Override
	protected void clearContent()
	{
		// The raw map returns Object, so values are cast before free() is called.
		for (Object e : mCache.values())
		{
			((MemCache.AllocatedObject) e).free();
		}
		mCache.clear();
	}
}
