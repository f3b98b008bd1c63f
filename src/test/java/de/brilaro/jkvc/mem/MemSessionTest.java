/*
 * Tests the in-memory session. A KVCMap from MemSessionProviderBuilder.getMap acts as a map over a
 * named memory session, and an Entry put into a MemSessionProvider session reads back field by
 * field through Result, including absent fields and unknown ids.
 */
package de.brilaro.jkvc.mem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.brilaro.core.io.UtilIO;
import de.brilaro.jkvc.Entry;
import de.brilaro.jkvc.KVCMap;
import de.brilaro.jkvc.Result;
import de.brilaro.jkvc.Session;
import de.brilaro.jkvc.SessionManager;

import java.util.Date;

import org.junit.Test;

public class MemSessionTest
{
	@Test
	public void kvcMapOnAMemorySession()
	{
		KVCMap<String> map = MemSessionProviderBuilder.getMap("mem_map");
		assertFalse(map.containsKey("a"));
		// put returns the value it replaced: null for a new key, then x when y overwrites it.
		assertNull(map.put("a", "x"));
		assertEquals("x", map.put("a", "y"));
		// Keys match regardless of case, and a second getMap with the same name reads the same
		// data.
		assertTrue(map.containsKey("A"));
		assertEquals("y", MemSessionProviderBuilder.<String> getMap("mem_map").get("a"));
		assertEquals("y", map.remove("a"));
		assertFalse(map.containsKey("a"));
		SessionManager.shutdown("mem_map");
	}

	@Test
	public void readsWhatEntryStores() throws Exception
	{
		Session s = new MemSessionProvider().createSession();
		Entry e = new Entry();
		e.setInt("int", 5);
		e.setFloat("float", 0.5f);
		e.setDate("date", new Date(99L));
		e.setBytes("stream", new byte[] { 1, 2, 3 }, 0, 3);
		e.setString("none", null);
		s.put("id", e);
		Result r = s.get("ID");
		assertEquals(5, r.getInteger("int"));
		assertEquals(0.5f, r.getFloat("float"), 0);
		assertEquals(new Date(99L), r.getDate("date"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, UtilIO.read(r.getBinaryStream("stream")));
		assertNull(r.getString("none"));
		// A field that was never set reads as 0 through getLong, and an id that was never put
		// gives null rather than an empty result.
		assertEquals(0, r.getLong("absent"));
		assertNull(s.get("other"));
	}
}
