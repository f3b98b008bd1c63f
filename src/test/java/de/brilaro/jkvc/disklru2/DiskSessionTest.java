/*
 * Tests the disk-backed key-value session on temporary folders. Providers are registered under an
 * alias and sessions are opened through SessionManager. The first test round-trips every field
 * type and covers merge, transactions, removal and a reopen. The second checks least-recently-used
 * eviction against a byte capacity and then opens the underlying cache directly. It reaches that
 * cache through the MD5 of each key. The third mirrors several aliases being flushed, shut down
 * and registered again.
 */
package de.brilaro.jkvc.disklru2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.brilaro.core.io.UtilIO;
import de.brilaro.jkvc.Entry;
import de.brilaro.jkvc.KVCException;
import de.brilaro.jkvc.Result;
import de.brilaro.jkvc.Session;
import de.brilaro.jkvc.SessionManager;
import de.brilaro.jkvc.Transaction;

import java.io.File;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiskSessionTest
{
	@Rule
	public TemporaryFolder	tmp	= new TemporaryFolder();

	@Test
	public void fieldsMergeRemoveAndReopen() throws Exception
	{
		File dir = tmp.newFolder("plants");
		new DiskSessionProviderBuilder().setDirectory(dir).register("disk_fields");
		Session s = SessionManager.createSession("disk_fields");
		Entry e = new Entry();
		e.setString("Name", "Rosa");
		e.setLong("long", 1L << 40);
		e.setInt("int", -7);
		e.setDouble("double", 2.5);
		e.setFloat("float", 1.5f);
		e.setBoolean("bool", true);
		e.setDate("date", new Date(1234L));
		e.setObject("object", new int[] { 1, 2 });
		// Offset 1 and length 2 take bytes 8 and 7 out of the four, which is the slice the reads
		// below expect.
		e.setBytes("bytes", new byte[] { 9, 8, 7, 6 }, 1, 2);
		e.setString("author", null);
		s.put("plant1", e);

		Result r = s.get("plant1");
		// Written as "Name" and read as "name", so field names are expected to match regardless of
		// case.
		assertEquals("Rosa", r.getString("name"));
		assertEquals(1L << 40, r.getLong("long"));
		assertEquals(-7, r.getInteger("int"));
		assertEquals(2.5, r.getDouble("double"), 0);
		assertEquals(1.5f, r.getFloat("float"), 0);
		assertTrue(r.getBoolean("bool"));
		assertEquals(new Date(1234L), r.getDate("date"));
		assertArrayEquals(new int[] { 1, 2 }, (int[]) r.getObject("object"));
		assertArrayEquals(new byte[] { 8, 7 }, r.getBytes("bytes"));
		assertArrayEquals(new byte[] { 8, 7 }, UtilIO.read(r.getBinaryStream("bytes")));
		// A field that was never set reads as null rather than raising an error.
		assertNull(r.getString("missing"));
		try {
			// Reading a string field as a long is expected to raise KVCException.
			r.getLong("name");
			fail("a string is no long");
		} catch (KVCException expected) {
		}

		// merge keeps the other fields, also the stream fields of the old version
		Transaction tx = s.beginTransaction();
		Entry m = new Entry();
		m.setString("name", "Rosa canina");
		m.setObject("nothing", null);
		// a text of more than 65535 bytes
		String description = "leaf ".repeat(14000);
		m.setString("description", description);
		s.merge("plant1", m);
		tx.commit();
		r = s.get("plant1");
		assertEquals("Rosa canina", r.getString("name"));
		assertEquals(description, r.getString("description"));
		// The int and bytes fields were not part of the merge, so they come from the earlier
		// version.
		assertEquals(-7, r.getInteger("int"));
		assertArrayEquals(new byte[] { 8, 7 }, r.getBytes("bytes"));
		assertNull(r.getObject("nothing"));
		assertNull(r.getString("author"));
		// the merge with a null object left no pending edit behind: the key can still be written
		s.put("plant1", new Entry("name", "Bellis"));
		assertEquals("Bellis", s.get("plant1").getString("name"));
		// put replaces the whole entry, so the old int field is gone and reads as 0.
		assertEquals(0, s.get("plant1").getInteger("int"));

		// An empty transaction rolled back straight away must leave the session usable for the
		// writes that follow.
		s.beginTransaction().rollback();
		s.put("plant2", new Entry("name", "Malva"));
		s.remove("plant2");
		assertNull(s.get("plant2"));
		s.close();

		// a directory serves one provider at a time; the rejected one leaves nothing open
		try {
			new DiskSessionProviderBuilder().setDirectory(dir).register("disk_again");
			fail("directory is in use");
		} catch (KVCException expected) {
		}
		// Only after shutdown is the directory free for a new registration under the original
		// alias.
		SessionManager.shutdown("disk_fields");

		new DiskSessionProviderBuilder().setDirectory(dir).register("disk_fields");
		s = SessionManager.createSession("disk_fields");
		assertEquals("Bellis", s.get("plant1").getString("name"));
		assertNull(s.get("plant2"));
		s.removeAll();
		assertNull(s.get("plant1"));
		// After removeAll the session reports a size of 0.
		assertEquals(0, s.getSize());
		s.close();
		SessionManager.shutdown("disk_fields");
	}

	@Test
	public void evictsLeastRecentlyUsedPastCapacity() throws Exception
	{
		File dir = tmp.newFolder("lru");
		// Capacity is 3500 bytes, so three entries with 1000-byte values fit, but a fourth brings
		// the total near 4000 and forces one eviction.
		DiskSessionProvider provider = new DiskSessionProvider(dir, 3500);
		Session s = provider.createSession();
		byte[] kb = new byte[1000];
		for (int i = 0; i < 3; i++) {
			Entry e = new Entry();
			e.setBytes("data", kb, 0, kb.length);
			s.put("k" + i, e);
		}
		// k0 was used last, so k1 is the eldest when k3 needs room
		assertNotNull(s.get("k0"));
		Entry e = new Entry();
		e.setBytes("data", kb, 0, kb.length);
		s.put("k3", e);
		assertNull(s.get("k1"));
		assertNotNull(s.get("k0"));
		assertNotNull(s.get("k3"));
		// Whatever the per-entry overhead, the total must stay within the capacity after eviction.
		assertTrue(s.getSize() <= 3500);
		s.close();
		provider.close();

		// the journal keeps the entries across a reopen
		DiskLruCacheWDY cache = DiskLruCacheWDY.open(dir, 1, 3500);
		// The evicted key stays gone after the cache is reopened from its journal, while k2 is
		// still present.
		assertNull(cache.get(md5("k1")));
		assertNotNull(cache.get(md5("k2")));
		DiskLruCacheWDY.Editor ed = cache.edit(md5("k2"));
		// While the first editor is open, a second edit of the same key returns null.
		assertNull("one edit per key at a time", cache.edit(md5("k2")));
		// Aborting releases the key's edit, so the cache can be closed.
		ed.abort();
		// remove returns false for a key that is absent.
		assertFalse(cache.remove(md5("k1")));
		cache.close();
	}

	@Test
	public void aliasesAndFlushAllAsTheCacheControllerUsesThem() throws Exception
	{
		File files = tmp.newFolder("files");
		String[] aliases = { "session_settings", "session_json" };
		for (String alias : aliases) {
			// An alias may already have a provider in this JVM, so it is registered only if
			// missing.
			if (!SessionManager.hasSessionProvider(alias)) {
				new DiskSessionProviderBuilder().setDirectory(new File(files, alias)).register(alias);
			}
			Session s = SessionManager.createSession(alias);
			try {
				Entry e = new Entry();
				e.setString("json", "{\"alias\":\"" + alias + "\"}");
				s.put("id42", e);
			} finally {
				s.close();
			}
		}
		// flushAll runs before one alias is shut down, and its entry is expected to be on disk
		// when that alias is registered again.
		SessionManager.flushAll();
		SessionManager.shutdown("session_json");
		assertFalse(SessionManager.hasSessionProvider("session_json"));

		new DiskSessionProviderBuilder().setDirectory(new File(files, "session_json")).register("session_json");
		for (String alias : aliases) {
			Session s = SessionManager.createSession(alias);
			try {
				assertEquals("{\"alias\":\"" + alias + "\"}", s.get("id42").getString("json"));
			} finally {
				s.close();
			}
			SessionManager.shutdown(alias);
		}
	}

	/** the key DiskSession hands to the cache */
	private static String md5(String id)
	{
		// Lookups on the raw cache only hit if this hash matches the one the session computes for
		// the same key.
		return de.brilaro.core.io.UtilHash.getMD5(id);
	}
}
