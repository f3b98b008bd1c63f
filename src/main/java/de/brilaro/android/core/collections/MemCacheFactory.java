/*
 * Maps each MemCacheType to its MemCache subclass, passing the name and byte limit unchanged.
 */
package de.brilaro.android.core.collections;

public class MemCacheFactory
{
	public static enum MemCacheType
	{
		NONE, LRU, FIFO
	}

	public static <Key, Value extends MemCache.AllocatedObject> MemCache<Key, Value> createMemCache(
			MemCacheType type, String name, int maxSize)
	{
		switch (type)
		{
			case NONE:
				return new MemCacheNone<Key, Value>(name, maxSize);
			case LRU:
				return new MemCacheLRU<Key, Value>(name, maxSize);
			case FIFO:
				return new MemCacheFIFO<Key, Value>(name, maxSize);
			default:
				// Reached only for a type added to the enum without a case here.
				throw new RuntimeException("type is unkown");
		}
	}
}
