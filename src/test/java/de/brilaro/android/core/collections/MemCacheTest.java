/*
 * Exercises the MemCache implementations that MemCacheFactory builds by type, using Block entries
 * whose size feeds the cache's byte count and whose freed flag shows when the cache released them.
 * The LRU tests check recency order, keys with equal hash codes and a large number of small
 * entries under a byte limit. The FIFO test checks insertion order and that replacing a key is
 * counted only once, and the last test checks the NONE type and clear.
 */
package de.brilaro.android.core.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import de.brilaro.android.core.collections.MemCacheFactory.MemCacheType;

public class MemCacheTest
{
	/**
	 * Minimal cache entry: getSize reports the fixed size that the cache sums into getBytes, and
	 * free only sets freed, so a test can tell that the cache released this block.
	 */
	static class Block implements MemCache.AllocatedObject
	{
		final int	size;
		boolean		freed;

		Block(int size)
		{
			this.size = size;
		}

		@Override
		public int getSize()
		{
			return size;
		}

		@Override
		public void free()
		{
			freed = true;
		}
	}

	@Test
	public void lruEvictsTheLeastRecentlyUsedWithinTheByteLimit()
	{
		MemCache<String, Block> cache = MemCacheFactory.createMemCache(MemCacheType.LRU, "lru", 100);
		Block a = new Block(40), b = new Block(40);
		cache.updateCache("a", a);
		cache.updateCache("b", b);
		assertNotNull(cache.getFromCache("a")); // a is now the most recently used
		// The limit is 100 bytes and three 40-byte blocks make 120, so one must go; a was just
		// read, so b is the least recently used and is evicted, leaving a and c at 80 bytes.
		cache.updateCache("c", new Block(40));
		assertTrue(b.freed);
		assertNull(cache.getFromCache("b"));
		assertNotNull(cache.getFromCache("a"));
		assertEquals(80, cache.getBytes());
	}

	@Test
	public void lruKeepsKeysWithEqualHashCodesApart()
	{
		MemCache<String, Block> cache = MemCacheFactory.createMemCache(MemCacheType.LRU, "lru", 100);
		Block aa = new Block(10), bb = new Block(20);
		cache.updateCache("Aa", aa);
		cache.updateCache("BB", bb); // "Aa".hashCode() == "BB".hashCode()
		assertSame(aa, cache.getFromCache("Aa"));
		assertSame(bb, cache.getFromCache("BB"));
		assertEquals(30, cache.getBytes());
	}

	@Test
	public void lruKeepsMoreThan16384SmallEntriesWithinTheByteLimit()
	{
		MemCache<Integer, Block> cache = MemCacheFactory.createMemCache(MemCacheType.LRU, "lru", 100000);
		Block first = new Block(1);
		cache.updateCache(0, first);
		// 16385 one-byte entries total 16385 bytes, far under 100000, so entry 0 must survive;
		// only the byte limit, not the number of entries, may decide eviction.
		for (int i = 1; i <= 16384; i++)
		{
			cache.updateCache(i, new Block(1));
		}
		assertSame(first, cache.getFromCache(0));
		assertEquals(16385, cache.getBytes());
	}

	@Test
	public void fifoEvictsTheOldestAndReplacingAKeyCountsItOnce()
	{
		MemCache<String, Block> cache = MemCacheFactory.createMemCache(MemCacheType.FIFO, "fifo", 100);
		Block a = new Block(40);
		cache.updateCache("a", a);
		cache.updateCache("b", new Block(40));
		// Reading a does not change FIFO order, so a stays the oldest entry.
		cache.getFromCache("a");
		// Replacing b swaps its 40 bytes for 30, giving 40 + 30 = 70 rather than counting both
		// blocks.
		cache.updateCache("b", new Block(30));
		assertEquals(70, cache.getBytes());
		// Another 40 bytes would make 110, so the oldest entry a is evicted, leaving 30 + 40 = 70.
		cache.updateCache("c", new Block(40));
		assertTrue(a.freed);
		assertNull(cache.getFromCache("a"));
		assertEquals(70, cache.getBytes());
	}

	@Test
	public void noneStoresNothingAndClearFreesAll()
	{
		MemCache<String, Block> none = MemCacheFactory.createMemCache(MemCacheType.NONE, "none", 100);
		// The NONE type accepts the update but keeps nothing, so the read below finds no entry.
		none.updateCache("a", new Block(10));
		assertNull(none.getFromCache("a"));

		MemCache<String, Block> lru = MemCacheFactory.createMemCache(MemCacheType.LRU, "lru", 100);
		Block a = new Block(10);
		lru.updateCache("a", a);
		lru.clear();
		assertTrue(a.freed);
		assertEquals(0, lru.getBytes());
	}
}
