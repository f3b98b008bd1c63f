/*
 * Cache that stores nothing: updates are dropped, lookups return null and purges do nothing, so
 * every lookup misses.
 */
package de.brilaro.android.core.collections;

public class MemCacheNone<Key, Value extends MemCache.AllocatedObject>
		extends
			MemCache<Key, Value>
{

	public MemCacheNone(String name, int maxCache)
	{
		super(name, maxCache);
	}

	@Override
	public void updateCache(Key key, Value value)
	{
		// nothing
	}

	@Override
	public void purgeFromCache(Key key)
	{
		// nothing
	}

	@Override
	public Value getFromCache(Key key)
	{
		// The public methods are overridden directly, so the base bookkeeping for sizes and entry
		// counts never runs.
		return null;
	}

	@Override
	protected Value get(Key key)
	{
		return null;
	}

	@Override
	protected void put(Key key, Value value)
	{
	}

	@Override
	protected Value remove(Key key)
	{
		return null;
	}

	@Override
	protected Key getNextKeyToPurge()
	{
		return null;
	}

	@Override
	protected void clearContent()
	{
	}
}
