/*
 * Layers the typed keyspace wrappers over one file-backed keyspace from
 * KeyspacePoolTest.createPool, each wrapper using its own keys. It covers typed values with
 * defaults for absent keys, a string keyspace, and a serializable keyspace whose submit runs a
 * callable in one transaction. It also covers the code-generated serializer stages and a direct
 * transaction that fails. The wrappers are destroyed before the pool is closed.
 */
package de.brilaro.keyvalue.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.brilaro.core.io.serialization.ISerializer;
import de.brilaro.core.lang.Callable;
import de.brilaro.keyvalue.IKey;
import de.brilaro.keyvalue.IKeyspace;
import de.brilaro.keyvalue.IKeyspaceTransaction;
import de.brilaro.keyvalue.ITypedKeyspace;
import de.brilaro.keyvalue.ITypedTransaction;
import de.brilaro.keyvalue.KString;
import de.brilaro.keyvalue.KeyspacePool;
import de.brilaro.keyvalue.KeyspacePoolTest;
import de.brilaro.keyvalue.KeyspacePropertiesBuilder;
import de.brilaro.keyvalue.TypedKeyspaceFactory;
import de.brilaro.keyvalue.keyspaces.KeyspaceFiles;
import de.brilaro.keyvalue.keyspaces.TypedKeyspaceDirect;
import de.brilaro.keyvalue.stages.StoreCGSerializerRead;
import de.brilaro.keyvalue.stages.StoreCGSerializerWrite;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TypedKeyspacesTest
{
	@Rule
	public TemporaryFolder	tmp	= new TemporaryFolder();

	@Test
	public void dataStringAndSerializableKeyspaces() throws Exception
	{
		KeyspacePool pool = KeyspacePoolTest.createPool(tmp.getRoot());
		pool.getManager().updateKeyspace(new KeyspacePropertiesBuilder().setId("typed").setKeyspaceClass(KeyspaceFiles.class));
		IKeyspace ks = pool.keyspace("typed").get();

		TypedKeyspaceData data = new TypedKeyspaceData(ks);
		data.putInt(new KString("int"), -3);
		data.putLong(new KString("long"), 1L << 50);
		data.putBoolean(new KString("bool"), true);
		data.putString(new KString("str"), "Malva");
		// The empty string in the middle must survive the round trip, not be dropped or turned
		// into null.
		data.putStrings(new KString("list"), Arrays.asList("a", "", "c"));
		data.putBytes(new KString("bytes"), new byte[] { 1, 2 });
		assertEquals(Integer.valueOf(-3), data.getInt(new KString("int"), 0));
		assertEquals(Long.valueOf(1L << 50), data.getLong(new KString("long"), 0L));
		assertTrue(data.getBoolean(new KString("bool"), false));
		assertEquals("Malva", data.getString(new KString("str"), "default"));
		// An absent key yields the supplied default.
		assertEquals("default", data.getString(new KString("absent"), "default"));
		assertEquals(Arrays.asList("a", "", "c"), data.getStrings(new KString("list"), null));
		assertArrayEquals(new byte[] { 1, 2 }, data.getBytes(new KString("bytes")));
		// The entry size of two stored bytes is 2.
		assertEquals(2L, data.getEntrySize(new KString("bytes")));
		// delete returns a future, and get waits for it so the existence check sees the deletion.
		data.delete(new KString("bytes")).get();
		assertFalse(data.entryExists(new KString("bytes")));

		TypedKeyspaceString strings = new TypedKeyspaceString(ks);
		strings.put(new KString("s"), "Rosa").get();
		assertEquals("Rosa", strings.get(new KString("s")).get());

		ITypedKeyspace<IKey, Serializable> objects = TypedKeyspaceFactory.getInstance().createSerializableKeyspace(ks);
		objects.put(new KString("date"), new Date(5L)).get();
		// submit runs in one transaction and hands back what the callable returns
		Serializable read = objects.submit(new Callable<Serializable, ITypedTransaction<IKey, Serializable>>()
		{
			@Override
			public Serializable call(ITypedTransaction<IKey, Serializable> tx) throws Exception
			{
				try {
					tx.put(new KString("n"), 7);
					return tx.get(new KString("date"));
				} catch (Throwable t) {
					throw new Exception(t);
				}
			}
		}).get();
		assertEquals(new Date(5L), read);
		// The put of 7 made inside submit is visible afterwards, so the callable's transaction was
		// committed.
		assertEquals(7, objects.get(new KString("n")).get());

		// the code-generated serializer stage
		ISerializer<int[]> pair = new ISerializer<int[]>()
		{
			@Override
			public void serialize(DataOutput out, int[] v) throws Exception
			{
				out.writeInt(v[0]);
				out.writeInt(v[1]);
			}

			@Override
			public int[] deserialize(DataInput in) throws Exception
			{
				return new int[] { in.readInt(), in.readInt() };
			}
		};
		IKeyspaceTransaction tx = ks.transactionStart();
		tx.write(new KString("pair"), new StoreCGSerializerWrite<int[]>(new int[] { 4, 5 }, pair));
		tx.commit();
		tx = ks.transactionStart();
		assertArrayEquals(new int[] { 4, 5 }, tx.read(new KString("pair"), new StoreCGSerializerRead<int[]>(pair)));
		tx.rollback();

		// a failing direct transaction is rolled back and its failure reaches the caller
		TypedKeyspaceDirect direct = new TypedKeyspaceDirect(ks);
		try {
			// The lambda writes a value and then throws. performTransaction is expected to surface
			// the failure as a RuntimeException.
			direct.performTransaction(dtx -> {
				dtx.putString(new KString("lost"), "Viola");
				throw new IOException("disk gone");
			});
			fail("the failed transaction returned as if committed");
		} catch (RuntimeException expected) {
		}
		// The write made before the failure must not be stored.
		assertFalse(direct.exists(new KString("lost")));

		data.destroy();
		strings.destroy();
		objects.destroy();
		pool.close().get();
	}
}
