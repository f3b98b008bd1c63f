/*
 * Checks keyspace quotas on in-memory keyspaces. One test shows how a quota added to the pool is
 * scaled down to the total allowed. The others show which entries the LRU and LFU classes purge:
 * purge fills a keyspace with a 100-byte quota with four values, reads some of them, writes a
 * fifth and reports which keys are left.
 */
package de.brilaro.keyvalue.quota;

import static org.junit.Assert.assertEquals;

import de.brilaro.keyvalue.IKeyspace;
import de.brilaro.keyvalue.IKeyspaceTransaction;
import de.brilaro.keyvalue.KString;
import de.brilaro.keyvalue.KeyspacePool;
import de.brilaro.keyvalue.KeyspacePoolManager;
import de.brilaro.keyvalue.KeyspacePoolTest;
import de.brilaro.keyvalue.KeyspacePropertiesBuilder;
import de.brilaro.keyvalue.keyspaces.KeyspaceInMemory;
import de.brilaro.keyvalue.stages.StoreStringRead;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QuotaTest
{
	@Rule
	public TemporaryFolder	tmp	= new TemporaryFolder();

	/**
	 * Five values of 21 bytes against a quota of 100: the fifth commit purges two entries (5 bytes over plus 30% of
	 * the 105 in use).
	 */
	private String purge(KeyspacePropertiesBuilder builder, String... read) throws Exception
	{
		KeyspacePool pool = KeyspacePoolTest.createPool(tmp.getRoot());
		pool.getManager().updateKeyspace(builder.setId("q").setKeyspaceClass(KeyspaceInMemory.class).setQuota(100));
		IKeyspace ks = pool.keyspace("q").get();
		for (int i = 0; i < 4; i++) {
			KeyspacePoolTest.put(ks, "k" + i, "value-of-eighteen" + i, true);
			// The pauses between accesses give each access a later time than the one before it.
			Thread.sleep(5);
		}
		for (String k : read) {
			IKeyspaceTransaction tx = ks.transactionStart();
			tx.read(new KString(k), new StoreStringRead());
			tx.commit(); // reads count once committed
			Thread.sleep(5);
		}
		// This write needs 5 plus 31.5 bytes freed. One 21-byte entry is not enough, so two are
		// purged and three keys remain.
		KeyspacePoolTest.put(ks, "k4", "value-of-eighteen4", true);
		StringBuilder kept = new StringBuilder();
		for (int i = 0; i <= 4; i++) {
			if (KeyspacePoolTest.get(ks, "k" + i) != null) {
				kept.append('k').append(i);
			}
		}
		pool.close().get();
		return kept.toString();
	}

	@Test
	public void addedQuotaIsScaledIntoThePool() throws Exception
	{
		KeyspacePool pool = KeyspacePoolTest.createPool(tmp.getRoot());
		KeyspacePoolManager manager = pool.getManager();
		manager.setTotalAllowedQuota(100);
		manager.updateKeyspace(new KeyspacePropertiesBuilder().setId("a").setKeyspaceClass(KeyspaceInMemory.class).setQuotaClassLRU().setQuota(100));
		manager.updateKeyspace(new KeyspacePropertiesBuilder().setId("b").setKeyspaceClass(KeyspaceInMemory.class).setQuotaClassLRU().setQuota(100));
		// With a total of 100 bytes and a first keyspace already holding 100, the 100 that the
		// second keyspace asks for is stored as 50.
		assertEquals(50, new KeyspacePropertiesBuilder(manager.getKeyspace("b")).getQuota());
		pool.close().get();
	}

	@Test
	public void lruPurgesTheLeastRecentlyUsed() throws Exception
	{
		// k0 is read again after the four writes, so k1 and k2 are the least recently used and are
		// purged.
		assertEquals("k0k3k4", purge(new KeyspacePropertiesBuilder().setQuotaClassLRU(), "k0"));
	}

	@Test
	public void lfuPurgesTheLeastFrequentlyUsed() throws Exception
	{
		// k0 to k2 are each read once, while k3 and the new k4 have no reads, so those two are
		// purged.
		assertEquals("k0k1k2", purge(new KeyspacePropertiesBuilder().setQuotaClassLFU(), "k0", "k1", "k2"));
	}
}
