package de.brilaro.keyvalue.keyspaces;

import de.brilaro.core.io.FileDataOutputStream;
import de.brilaro.core.lang.OperationNotSupportedException;
import de.brilaro.core.lang.RefInt;
import de.brilaro.keyvalue.BinarySearch;
import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IKey;
import de.brilaro.keyvalue.IKeyspace;
import de.brilaro.keyvalue.IKeyspaceBackendReadonly;
import de.brilaro.keyvalue.IKeyspacePool;
import de.brilaro.keyvalue.IKeyspaceTransaction;
import de.brilaro.keyvalue.IReadContext;
import de.brilaro.keyvalue.IWriteContext;
import de.brilaro.keyvalue.Key;
import de.brilaro.keyvalue.KeyspacePropertiesBuilder;
import de.brilaro.keyvalue.UnsupportedDataAccessException;
import de.brilaro.keyvalue.internal.AbsKeyspace;
import de.brilaro.keyvalue.stages.StoreByteArrayRead;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A read only keyspace backed by an immutable, persistent {@link BinarySearch} file. Writing, deleting and clearing
 * single entries is not supported; the whole content can only be replaced by one of the update methods. The keyspace
 * acts as its own transaction.
 */
public class KeyspaceReadonly extends AbsKeyspace implements IKeyspaceBackendReadonly, IKeyspaceTransaction
{
	private BinarySearch mStore;
	private File mDb;
	private boolean mDestroyed;
	private String mName;

	public static void create(File fout, List<byte[]> list, BinarySearch.DataCallback cb) throws IOException
	{
		FileDataOutputStream out = new FileDataOutputStream(fout);
		try
		{
			BinarySearch.create(out, list, cb);
		}
		finally
		{
			out.close();
		}
	}

	private void checkThrowState()
	{
		if (mDestroyed)
		{
			throw new IllegalStateException("keymanager is already destroyed");
		}
	}

	/**
	 * Rebuilds the store from the given keys. A new file is written to a temporary location (the data for each key
	 * is requested from the callback), the store is closed, the database file is replaced by it and the store is
	 * opened again.
	 * 
	 * @param list the keys of the new store
	 * @param cb delivers the data for each key
	 * @throws IOException
	 */
	@Override
	public synchronized void update(List<byte[]> list, final BinarySearch.DataCallback cb) throws IOException
	{
		// The store is closed before its file is replaced and opened again at the end, so it never
		// reads a file that is being rewritten.
		// The new file is written next to the database, in the same directory, so the rename below
		// stays within one file system.
		File tmp = new File(mDb.getParentFile(), mDb.getName() + ".tmp");
		create(tmp, list, cb);
		mStore.close();
		try
		{
			// File.renameTo does not replace an existing target on every platform, so the old file is
			// moved aside first and restored if the new one cannot take its place.
			File bak = new File(mDb.getParentFile(), mDb.getName() + ".bak");
			bak.delete();
			if (!mDb.renameTo(bak))
			{
				throw new IOException("cannot move " + mDb + " aside");
			}
			if (!tmp.renameTo(mDb))
			{
				bak.renameTo(mDb);
				throw new IOException("cannot rename " + tmp + " to " + mDb);
			}
			bak.delete();
		}
		finally
		{
			// Reopens with the same cache strategy that create() sets.
			mStore.open(mDb);
			mStore.setCacheStrategy(1);
		}
	}

	@Override
	public void update(final IKeyspace other) throws Exception
	{
		// All keys of the other keyspace are collected in memory first; their data is pulled
		// through the callback while the rebuild runs, so the transaction stays open until
		// update() returns.
		checkThrowState();
		final List<byte[]> list = new ArrayList<byte[]>();

		final IKeyspaceTransaction tx = other.transactionStart();
		try
		{
			Iterator<IKey> it = tx.iterator();
			while (it.hasNext())
			{
				list.add(it.next().getData());
			}

			update(list, new BinarySearch.DataCallback()
			{

				@Override
				public byte[] getData(byte[] key, RefInt length)
				{
					try
					{
						byte[] buf = tx.read(new Key(key), new StoreByteArrayRead());
						// A key that was listed but cannot be read makes the whole rebuild fail.
						if (buf == null)
						{
							throw new IllegalStateException();
						}
						length.set(buf.length);
						return buf;
					}
					catch (Throwable t)
					{
						// DataCallback.getData declares no checked exceptions, so every failure is
						// wrapped.
						throw new RuntimeException(t);
					}
				}
			});
		}
		finally
		{
			// Nothing was written to the other keyspace, so its transaction is only ended, never
			// committed.
			tx.rollback();
		}

	}

	@Override
	public void create(IKeyspacePool manager, Map<String, String> properties) throws Exception
	{
		super.create(manager, properties);
		KeyspacePropertiesBuilder cfg = new KeyspacePropertiesBuilder(properties);
		// The properties must name a storage file; the keyspace name comes from the id.
		mName = cfg.getId();
		mDb = cfg.getStorageFile();
		if (mDb == null)
		{
			throw new IllegalArgumentException("you need to specify a StorageFile");
		}
		mStore = new BinarySearch();
		mStore.open(mDb);
		mStore.setCacheStrategy(1);
	}

	@Override
	public synchronized void destroy() throws Exception
	{
		// Calling this again does nothing. Afterwards mStore is null, and checkThrowState()
		// rejects further reads.
		if (!mDestroyed)
		{
			mStore.close();
			mDestroyed = true;
			mStore = null;
		}
	}

	@Override
	public boolean isDestroyed()
	{
		return mDestroyed;
	}

	@Override
	public IKeyspaceTransaction transactionStart() throws Exception
	{
		checkThrowState();
		// The keyspace is its own transaction, so commit, rollback and crashDown do nothing.
		return this;
	}

	@Override
	public String getName()
	{
		return mName;
	}

	@Override
	public void persistenceFlush() throws Exception
	{

	}

	@Override
	public void finalize() throws Throwable
	{
		// Closes the store if destroy() was never called.
		destroy();
		super.finalize();
	}

	@Override
	public Iterator<IKey> iterator()
	{
		checkThrowState();
		return new Iterator<IKey>()
		{
			private Iterator<byte[]> tmp = mStore.iterator();

			@Override
			public boolean hasNext()
			{
				return tmp.hasNext();
			}

			@Override
			public IKey next()
			{
				return new Key(tmp.next());
			}

			@Override
			public void remove()
			{
				tmp.remove();
			}
		};
	}

	@Override
	public synchronized <Type> Type read(final IKey key, final ICustomTransactionStage<IReadContext, Type> transferable)
			throws Exception
	{
		checkThrowState();
		// A missing key returns null without running the stage. Each call on the context looks the
		// key up again in the store.
		if (!mStore.exists(key.getData()))
			return null;
		return transferable.process(new IReadContext()
		{

			@Override
			public boolean supportsRead()
			{
				return true;
			}

			@Override
			public boolean supportsInputStream()
			{
				return true;
			}

			@Override
			public boolean supportsFile()
			{
				return false;
			}

			@Override
			public void read(long srcOffset, ByteBuffer byteBuffer, int destOffset, int bytesToRead)
					throws IOException, UnsupportedDataAccessException, BufferOverflowException
			{
				mStore.read(key.getData(), (int) srcOffset, byteBuffer, destOffset, bytesToRead);
			}

			@Override
			public long getSize() throws IOException
			{
				return mStore.getSize(key.getData());
			}

			@Override
			public InputStream getAsInputStream() throws IOException, UnsupportedDataAccessException
			{
				return mStore.openInputstream(key.getData());
			}

			@Override
			public File getAsFile() throws IOException, UnsupportedDataAccessException
			{
				throw new UnsupportedDataAccessException();
			}
		});
	}

	@Override
	public void write(IKey key, ICustomTransactionStage<IWriteContext, Void> transferable) throws Exception
	{
		throw new OperationNotSupportedException();

	}

	@Override
	public synchronized boolean exists(IKey key) throws Exception
	{
		checkThrowState();
		return mStore.exists(key.getData());
	}

	@Override
	public synchronized long size(IKey key) throws Exception
	{
		checkThrowState();
		return mStore.getSize(key.getData());
	}

	@Override
	public void delete(IKey key) throws Exception
	{
		throw new OperationNotSupportedException();

	}

	@Override
	public Iterator<IKey> list() throws Throwable
	{
		return iterator();
	}

	@Override
	public void clear() throws Exception
	{
		throw new OperationNotSupportedException();

	}

	@Override
	public void commit() throws Exception
	{

	}

	@Override
	public void rollback() throws Exception
	{

	}

	@Override
	public void crashDown() throws Exception
	{

	}

}
