/*
 * Runs the JDBC key-value session against an H2 database in a temporary folder, registered under
 * an alias with a table name and a capacity of 1000 bytes. It checks typed field round trips, key
 * case, byte accounting across merges, transaction rollback and commit, and eviction when the
 * capacity is exceeded. A second test runs the benchmark's main method to completion within ten
 * minutes.
 */
package de.brilaro.jkvc.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import de.brilaro.core.io.UtilIO;
import de.brilaro.jkvc.Entry;
import de.brilaro.jkvc.Result;
import de.brilaro.jkvc.Session;
import de.brilaro.jkvc.SessionManager;
import de.brilaro.jkvc.Transaction;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JDBCSessionTest
{
	@Rule
	public TemporaryFolder	tmp	= new TemporaryFolder();

	@Test
	public void sessionOnH2() throws Exception
	{
		new JDBCSessionProviderBuilder().configureH2ForSpeed(new File(tmp.getRoot(), "db")).setTable("plants").setCapacity(1000)
				.register("jdbc_plants");
		Session s = SessionManager.createSession("jdbc_plants");
		try {
			Entry e = new Entry();
			e.setString("name", "Rosa");
			e.setLong("n", 3);
			e.setBoolean("b", true);
			e.setDouble("d", 0.25);
			e.setObject("o", "obj");
			e.setBytes("data", new byte[600], 0, 600);
			s.put("p1", e);
			Entry m = new Entry();
			m.setLong("n", 4);
			s.merge("p1", m);
			// The row was written as "p1", so lookup is expected to ignore the key's case.
			Result r = s.get("P1");
			assertEquals("Rosa", r.getString("name"));
			assertEquals(4, r.getInteger("n"));
			assertEquals(true, r.getBoolean("b"));
			assertEquals(0.25, r.getDouble("d"), 0);
			assertEquals("obj", r.getObject("o"));
			assertArrayEquals(new byte[600], UtilIO.read(r.getBinaryStream("data")));
			// the blob and the serialized object count, the merge of a long keeps the total and the row's size
			assertEquals(610, s.getSize());
			assertEquals(610, r.getSize());
			assertEquals(610, ((JDBCSession) s).calculateSize());
			// merging one of the two binary fields keeps the other one's bytes counted
			s.merge("p1", blob(100));
			// The 100-byte blob replaces the 600-byte one: 100 plus the 10 object bytes gives 110.
			assertEquals(110, s.getSize());
			assertEquals(110, ((JDBCSession) s).calculateSize());

			Transaction tx = s.beginTransaction();
			s.remove("p1");
			tx.rollback();
			// The rollback undoes the remove, so the row is still readable.
			assertNotNull(s.get("p1"));
			tx = s.beginTransaction();
			s.remove("p1");
			tx.commit();
			assertNull(s.get("p1"));

			// a second row past the capacity of 1000 bytes makes room by dropping the older one
			s.put("p2", blob(600));
			s.put("p3", blob(600));
			assertNull(s.get("p2"));
			// 600 plus 600 exceeds 1000, so p2 is dropped and only p3's 600 bytes remain counted.
			assertEquals(600, s.getSize());
		} finally {
			s.close();
		}
		SessionManager.shutdown("jdbc_plants");
	}

	private static Entry blob(int size)
	{
		Entry e = new Entry();
		e.setBytes("data", new byte[size], 0, size);
		return e;
	}

	/**
	 * The timeout is 600000 milliseconds, ten minutes.
	 */
	@Test(timeout = 600000)
	public void benchmarkRunsToItsEnd() throws Exception
	{
		// The benchmark reads its storage location from this static field, so it must be set
		// before main runs.
		Benchmark.file = new File(tmp.getRoot(), "bench");
		Benchmark.main(new String[0]);
		// Releases the providers under the aliases test2 and test3 once the run ends.
		SessionManager.shutdown("test2");
		SessionManager.shutdown("test3");
	}
}
