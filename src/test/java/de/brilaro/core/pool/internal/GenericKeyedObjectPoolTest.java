/*
 * Checks the keyed pool's per-key limit, its reuse of returned objects, its validation on return,
 * and its eviction of idle objects of other keys once the pool total is reached. It counts makes
 * and destroys in a byte array factory.
 */
package de.brilaro.core.pool.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import de.brilaro.core.pool.KeyedPoolableObjectFactory;

import java.util.NoSuchElementException;

import org.junit.Test;

public class GenericKeyedObjectPoolTest
{
	/** Makes buffers of the key's size; a buffer whose first byte is set counts as broken. */
	static class Buffers implements KeyedPoolableObjectFactory<Integer, byte[]>
	{
		int	made, destroyed;

		public byte[] makeObject(Integer key)
		{
			made++;
			return new byte[key];
		}

		public void destroyObject(Integer key, byte[] obj)
		{
			destroyed++;
		}

		public boolean validateObject(Integer key, byte[] obj)
		{
			return obj[0] == 0;
		}

		public void activateObject(Integer key, byte[] obj)
		{
		}

		public void passivateObject(Integer key, byte[] obj)
		{
		}
	}

	@Test
	public void reusesValidObjectsPerKeyAndFailsWhenExhausted() throws Exception
	{
		Buffers factory = new Buffers();
		// The test relies on a limit of 2 objects per key, failing at once when a key is
		// exhausted, and a total of 3 across keys.
		GenericKeyedObjectPool<Integer, byte[]> pool = new GenericKeyedObjectPool<Integer, byte[]>(factory, 2,
				GenericKeyedObjectPool.WHEN_EXHAUSTED_FAIL, -1L, 1, 3, 0, true, true, 60000L, -1, 120000L, true, true);
		byte[] a = pool.borrowObject(4);
		byte[] b = pool.borrowObject(4);
		try
		{
			pool.borrowObject(4);
			fail("only 2 per key");
		}
		catch (NoSuchElementException expected)
		{
		}
		pool.returnObject(4, a);
		assertSame(a, pool.borrowObject(4));
		b[0] = 1;
		pool.returnObject(4, b); // broken: destroyed on return
		pool.returnObject(4, a);
		// at the total of 3 the idle buffer of key 4 gives way to a new one of key 16
		pool.borrowObject(8);
		pool.borrowObject(16);
		// So far only b is gone: the key 8 buffer and the first key 16 buffer fit beside the idle
		// a within the total of 3.
		assertEquals(1, factory.destroyed);
		pool.borrowObject(16);
		assertEquals(2, factory.destroyed);
		// Five makes in all: a, b, the key 8 buffer and two key 16 buffers.
		assertEquals(5, factory.made);
	}
}
