/*
 * Tests the keyspace pool and its storage backends. Shared static helpers build a pool and do
 * single reads and writes, and TypedKeyspacesTest reuses them. createPool backs the pool with a
 * manager whose config file sits in the given folder, and whose default keyspace folder is a "ks"
 * subfolder. Each write or read runs in its own transaction. The tests cover commit, rollback,
 * tear-down, reopen and removal for five backends. They also cover block stores after an oversized
 * write and while a read stream is open, nested reads on the transactionless store, and a
 * read-only keyspace built from sorted data.
 */
package de.brilaro.keyvalue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.brilaro.core.lang.RefInt;
import de.brilaro.keyvalue.keyspaces.KeyspaceChunked;
import de.brilaro.keyvalue.keyspaces.KeyspaceFiles;
import de.brilaro.keyvalue.keyspaces.KeyspaceGenericBlocks;
import de.brilaro.keyvalue.keyspaces.KeyspaceGenericBlocksTransactionless;
import de.brilaro.keyvalue.keyspaces.KeyspaceInMemory;
import de.brilaro.keyvalue.keyspaces.KeyspaceReadonly;
import de.brilaro.keyvalue.stages.StoreStringRead;
import de.brilaro.keyvalue.stages.StoreStringWrite;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeyspacePoolTest
{
	@Rule
	public TemporaryFolder	tmp	= new TemporaryFolder();

	/**
	 * Keyspaces registered later are stored under dir/ks, which is why the removal check looks for
	 * a folder there.
	 */
	public static KeyspacePool createPool(File dir) throws Exception
	{
		KeyspacePoolManager manager = new KeyspacePoolManager(dir, "pool.cfg");
		manager.load();
		Map<String, String> settings = new HashMap<String, String>();
		settings.put(KeyspacePoolManager.DEFAULT_KEYSPACE_FOLDER, new File(dir, "ks").getAbsolutePath());
		manager.updateSettings(settings);
		return new KeyspacePool(manager);
	}

	/**
	 * With commit false, the write is rolled back, so transactional backends must not show the
	 * value afterwards.
	 */
	public static void put(IKeyspace ks, String key, String value, boolean commit) throws Exception
	{
		IKeyspaceTransaction tx = ks.transactionStart();
		tx.write(new KString(key), new StoreStringWrite(value));
		if (commit) {
			tx.commit();
		} else {
			tx.rollback();
		}
	}

	/**
	 * Rollback in the finally block ends the read-only transaction whether the read returns or
	 * throws.
	 */
	public static String get(IKeyspace ks, String key) throws Exception
	{
		IKeyspaceTransaction tx = ks.transactionStart();
		try {
			return tx.read(new KString(key), new StoreStringRead());
		} finally {
			tx.rollback();
		}
	}

	/** the number of bytes the value's stream gives */
	private static int streamLength(IKeyspace ks, IKey key) throws Exception
	{
		IKeyspaceTransaction tx = ks.transactionStart();
		try (InputStream in = tx.read(key, ctx -> ctx.getAsInputStream()))
		{
			return in.readAllBytes().length;
		} finally {
			tx.rollback();
		}
	}

	@Test
	public void everyBackendCommitsRollsBackReopensAndIsRemoved() throws Exception
	{
		KeyspacePool pool = createPool(tmp.getRoot());
		List<Class<? extends IKeyspaceBackend>> backends = Arrays.asList(KeyspaceFiles.class, KeyspaceInMemory.class,
				KeyspaceGenericBlocks.class, KeyspaceGenericBlocksTransactionless.class, KeyspaceChunked.class);
		for (Class<? extends IKeyspaceBackend> c : backends) {
			String id = c.getSimpleName();
			// KeyspaceGenericBlocksTransactionless is the one backend treated as unable to roll
			// back, so the rolled-back "daisy" write is only checked on the others.
			boolean transactional = c != KeyspaceGenericBlocksTransactionless.class;
			// FLUSH_IMMEDIATE is set so each commit reaches storage before the tear-down and
			// reopen below.
			pool.getManager().updateKeyspace(new KeyspacePropertiesBuilder().setId(id).setKeyspaceClass(c)
					.setCommitMode(KeyspacePropertiesBuilder.FlushMode.FLUSH_IMMEDIATE));
			IKeyspace ks = pool.keyspace(id).get();
			put(ks, "rose", "Rosa", true);
			put(ks, "daisy", "Bellis", false);
			assertEquals(id, "Rosa", get(ks, "rose"));
			// the stream holds the value only: a flag, the length and "Rosa"
			assertEquals(id, 7, streamLength(ks, new KString("rose")));
			if (transactional) {
				assertNull(id, get(ks, "daisy"));
			}

			// torn down, the delegate opens its keyspace again
			pool.keyspaceTearDown(id).get();
			assertNull(pool.getKeyspace(id));
			// The in-memory backend loses its data on tear-down, so reading through the old handle
			// gives null there and "Rosa" elsewhere.
			assertEquals(id, c == KeyspaceInMemory.class ? null : "Rosa", get(ks, "rose"));
			assertTrue(pool.getKeyspace(id) != null);
			if (!transactional) {
				// On the transactionless store, scrub(true) is expected to return false and leave
				// the committed value readable.
				assertFalse(((IKeyspaceBackend) ks).scrub(true));
				assertEquals("Rosa", get(ks, "rose"));
			}

			pool.keyspaceRemove(id).get();
			assertFalse(pool.getManager().exists(id));
			// Removal deletes both the manager's record and the keyspace's folder under ks.
			assertFalse(new File(new File(tmp.getRoot(), "ks"), id).exists());
		}
		pool.close().get();
		assertTrue(pool.isDestroyed());
	}

	@Test
	public void blockStoresStayUsableAfterABlobTooLargeForAnInode() throws Exception
	{
		KeyspacePool pool = createPool(tmp.getRoot());
		for (Class<? extends IKeyspaceBackend> c : Arrays.asList(KeyspaceGenericBlocks.class, KeyspaceGenericBlocksTransactionless.class)) {
			String id = c.getSimpleName();
			// an inode addresses 127 blocks: 2032 bytes at 16 bytes a block
			pool.getManager().updateKeyspace(new KeyspacePropertiesBuilder().setId(id).setKeyspaceClass(c).setBlocksSize(16));
			IKeyspace ks = pool.keyspace(id).get();
			put(ks, "rose", "Rosa", true);
			IKeyspaceTransaction tx = ks.transactionStart();
			try {
				// 4000 characters serialize to more than the 2032 bytes one inode addresses, so
				// the write is expected to fail with IOException.
				tx.write(new KString("big"), new StoreStringWrite("Rosa".repeat(1000)));
				fail(id);
			} catch (IOException expected) {
			} finally {
				tx.rollback();
			}
			// After the failed write and its rollback, earlier data must still read, and new
			// writes must still succeed.
			assertEquals(id, "Rosa", get(ks, "rose"));
			put(ks, "daisy", "Bellis", true);
			assertEquals(id, "Bellis", get(ks, "daisy"));
		}
		pool.close().get();
	}

	@Test
	public void blockStoreKeepsAnOpenReadStreamsBytes() throws Exception
	{
		KeyspacePool pool = createPool(tmp.getRoot());
		pool.getManager().updateKeyspace(new KeyspacePropertiesBuilder().setId("blocks").setKeyspaceClass(KeyspaceGenericBlocks.class));
		IKeyspace ks = pool.keyspace("blocks").get();
		put(ks, "rose", "Rosa", true);
		IKeyspaceTransaction tx = ks.transactionStart();
		DataInputStream in = new DataInputStream(tx.read(new KString("rose"), ctx -> ctx.getAsInputStream()));
		// the thread's one data buffer is refused to a write while the read stream holds it
		try {
			tx.write(new KString("iris"), new StoreStringWrite("Iris"));
			fail("the write shared the buffer of the open read stream");
		} catch (InternalError expected) {
		}
		// The stream still yields its own bytes afterwards: a false flag, then "Rosa" in the
		// writeUTF layout behind the 7-byte length.
		assertFalse(in.readBoolean());
		assertEquals("Rosa", in.readUTF());
		in.close();
		tx.rollback();
		// Once the stream is closed and the transaction rolled back, the same write succeeds in a
		// new transaction.
		put(ks, "iris", "Iris", true);
		assertEquals("Iris", get(ks, "iris"));
		pool.close().get();
	}

	@Test
	public void transactionlessReadContextKeepsItsBlobWhileAnotherIsRead() throws Exception
	{
		KeyspacePool pool = createPool(tmp.getRoot());
		pool.getManager().updateKeyspace(new KeyspacePropertiesBuilder().setId("simple").setKeyspaceClass(KeyspaceGenericBlocksTransactionless.class));
		IKeyspace ks = pool.keyspace("simple").get();
		put(ks, "rose", "Rosa", true);
		put(ks, "daisy", "Bellis", true);
		String[] inner = new String[1];
		IKeyspaceTransaction tx = ks.transactionStart();
		// The stage reads another key through a second transaction before processing its own
		// context. The outer result must still be "Rosa", so the inner read must not replace the
		// outer context's blob.
		String outer = tx.read(new KString("rose"), ctx -> {
			inner[0] = get(ks, "daisy");
			return new StoreStringRead().process(ctx);
		});
		tx.rollback();
		assertEquals("Bellis", inner[0]);
		assertEquals("Rosa", outer);
		pool.close().get();
	}

	@Test
	public void readonlyKeyspaceFromSortedData() throws Exception
	{
		final Map<String, String> data = new HashMap<String, String>();
		data.put("a", "alpha");
		data.put("b", "beta");
		data.put("c", "gamma");
		List<byte[]> keys = new ArrayList<byte[]>();
		for (String k : new String[] { "a", "b", "c" }) {
			keys.add(k.getBytes(StandardCharsets.UTF_8));
		}
		File file = tmp.newFile("ro.bin");
		// Keys are passed in ascending order, and the callback supplies each value's bytes and
		// sets their count in length.
		KeyspaceReadonly.create(file, keys, new BinarySearch.DataCallback()
		{
			@Override
			public byte[] getData(byte[] key, RefInt length)
			{
				byte[] v = data.get(new String(key, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
				length.set(v.length);
				return v;
			}
		});
		KeyspacePool pool = createPool(tmp.newFolder("pool"));
		pool.getManager().updateKeyspace(new KeyspacePropertiesBuilder().setId("ro").setKeyspaceClass(KeyspaceReadonly.class)
				.setStorageFile(file));
		IKeyspace ks = pool.keyspace("ro").get();
		IKeyspaceTransaction tx = ks.transactionStart();
		// "beta" has 4 bytes, and "d" was never written, so it does not exist.
		assertEquals(4, tx.size(new Key("b".getBytes())));
		assertFalse(tx.exists(new Key("d".getBytes())));
		assertEquals(5, streamLength(ks, new Key("c".getBytes())));
		byte[] gamma = tx.read(new Key("c".getBytes()), new ICustomTransactionStage<IReadContext, byte[]>()
		{
			@Override
			public byte[] process(IReadContext ctx) throws Exception
			{
				ByteBuffer buf = ByteBuffer.allocate(8);
				// The test expects gamma's bytes 1 to 3, "amm", to land from buffer index 2. That
				// leaves position 5, so r gets 3 bytes.
				ctx.read(1, buf, 2, 3);
				byte[] r = new byte[buf.position() - 2];
				buf.position(2);
				buf.get(r);
				return r;
			}
		});
		assertArrayEquals("amm".getBytes(), gamma);
		int n = 0;
		for (IKey k : tx) {
			n++;
		}
		// Iterating the transaction yields each of the three stored keys once.
		assertEquals(3, n);
		// a rebuild whose data cannot be had leaves the store open on its old file
		try {
			((KeyspaceReadonly) pool.getKeyspace("ro")).update(keys, (key, length) -> {
				throw new IllegalStateException("no data");
			});
			fail();
		} catch (IllegalStateException expected) {
		}
		// A new transaction still reads "beta" from the old file, showing the failed update did
		// not close or replace it.
		assertEquals(4, ks.transactionStart().size(new Key("b".getBytes())));
		pool.close().get();
	}

	@Test
	public void fileKeyspaceIsRemovedFromAPoolWithoutDefaultFolder() throws Exception
	{
		// This manager never gets the default keyspace folder setting, yet removing a keyspace
		// with an explicit storage file must still succeed.
		KeyspacePoolManager manager = new KeyspacePoolManager(tmp.getRoot(), "pool.cfg");
		manager.load();
		KeyspacePool pool = new KeyspacePool(manager);
		manager.updateKeyspace(new KeyspacePropertiesBuilder().setId("ro").setKeyspaceClass(KeyspaceReadonly.class)
				.setStorageFile(tmp.newFile("ro.bin")));
		pool.keyspaceRemove("ro").get();
		assertFalse(manager.exists("ro"));
		pool.close().get();
	}
}
