/*
 * Checks that LazyImmutableAdapterList fetches each element from its ListAdapter once and caches
 * it, even when the value is null. The adapter is closed once every position has been fetched.
 */
package de.brilaro.core.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LazyImmutableAdapterListTest
{
	@Test
	public void fetchesEachElementOnceAndClosesAfterTheLast()
	{
		final List<String> source = Arrays.asList("a", null, "c");
		final int[] fetches = new int[1];
		final int[] closes = new int[1];
		LazyImmutableAdapterList<String> list = new LazyImmutableAdapterList<String>(new ListAdapter<String>()
		{
			@Override
			public int getCount()
			{
				return source.size();
			}

			@Override
			public String get(int location)
			{
				fetches[0]++;
				return source.get(location);
			}

			@Override
			public void close()
			{
				closes[0]++;
			}
		});
		assertNull(list.get(1));
		// The repeated get of the null element does not fetch again, so the count ends at three
		// fetches for three positions.
		assertNull(list.get(1));
		assertEquals("a", list.get(0));
		assertEquals(0, closes[0]);
		assertEquals("c", list.get(2));
		assertEquals(3, fetches[0]);
		assertEquals(1, closes[0]);
	}
}
