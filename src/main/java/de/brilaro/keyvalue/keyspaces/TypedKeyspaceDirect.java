/*
 * Typed put and get calls over an IKeyspace, each pairing a value type with a read or write stage
 * object that does the actual encoding. Each call on the outer class opens its own transaction
 * with transactionStart: putX writes and then commits, getX reads and then rolls back, and delete
 * commits even when the delete fails. performTransaction wraps one open transaction in a
 * DirectTransaction so that several calls share it and end with a single commit or rollback. On
 * both classes, getters never throw for a failed read; they return the caller's default instead.
 */
package de.brilaro.keyvalue.keyspaces;

import de.brilaro.core.io.serialization.ISerializer;
import de.brilaro.core.lang.Callable;
import de.brilaro.core.pool.KeyedObjectPool;
import de.brilaro.graphics.IBitmap;
import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IKey;
import de.brilaro.keyvalue.IKeyspace;
import de.brilaro.keyvalue.IKeyspaceTransaction;
import de.brilaro.keyvalue.IReadContext;
import de.brilaro.keyvalue.IWriteContext;
import de.brilaro.keyvalue.stages.StoreBitmapRead;
import de.brilaro.keyvalue.stages.StoreBitmapWrite;
import de.brilaro.keyvalue.stages.StoreBooleanRead;
import de.brilaro.keyvalue.stages.StoreBooleanWrite;
import de.brilaro.keyvalue.stages.StoreCGSerializerRead;
import de.brilaro.keyvalue.stages.StoreCGSerializerWrite;
import de.brilaro.keyvalue.stages.StoreIntRead;
import de.brilaro.keyvalue.stages.StoreIntWrite;
import de.brilaro.keyvalue.stages.StoreLongRead;
import de.brilaro.keyvalue.stages.StoreLongWrite;
import de.brilaro.keyvalue.stages.StoreSerializableRead;
import de.brilaro.keyvalue.stages.StoreSerializableWrite;
import de.brilaro.keyvalue.stages.StoreStringListRead;
import de.brilaro.keyvalue.stages.StoreStringListWrite;
import de.brilaro.keyvalue.stages.StoreStringRead;
import de.brilaro.keyvalue.stages.StoreStringWrite;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.util.List;

/**
 * Typed access to a keyspace. Every call outside of {@link #performTransaction(Callable)} runs in its own
 * transaction; reads are rolled back, writes and deletes are committed.
 */
public class TypedKeyspaceDirect
{
	/**
	 * Keyspace that every outer method starts its transactions on; set once by the constructor and
	 * returned by getKeyspace.
	 */
	private IKeyspace mDelegate;

	/**
	 * View over one open transaction, handed to the callback of performTransaction; its methods
	 * never commit or roll back, because performTransaction ends the transaction after the
	 * callback.
	 */
	public static class DirectTransaction
	{
		private IKeyspaceTransaction mTx;

		private DirectTransaction(IKeyspaceTransaction tx)
		{
			this.mTx = tx;
		}

		public boolean exists(IKey key) throws Exception
		{
			return mTx.exists(key);

		}

		public long size(IKey key) throws Exception
		{
			return mTx.size(key);
		}

		public void delete(IKey key) throws Exception
		{
			mTx.delete(key);
		}

		/**
		 * Checked exceptions from the write pass through unchanged; any other Throwable is wrapped
		 * in a RuntimeException so the method's throws Exception clause still holds.
		 */
		public void putX(IKey key, ICustomTransactionStage<IWriteContext, Void> write) throws Exception
		{
			try
			{
				mTx.write(key, write);

			}
			catch (Exception e)
			{
				throw e;
			}
			catch (Throwable t)
			{
				throw new RuntimeException(t);
			}
		}

		/**
		 * Every Throwable from the read is swallowed, so a missing key, for which a keyspace such
		 * as KeyspaceReadonly returns null, and a failing stage both give the default; the
		 * transaction stays open and usable afterwards.
		 */
		public <E> E getX(IKey key, E defaultValue, ICustomTransactionStage<IReadContext, E> read)
		{
			try
			{
				E v = mTx.read(key, read);
				if (v != null)
				{
					defaultValue = v;
				}
			}
			catch (Throwable t)
			{
			}
			return defaultValue;
		}

		/**
		 * Fills the whole capacity from destination offset 0; for example, a buffer of capacity 16
		 * asks for 16 bytes.
		 */
		public ByteBuffer read(IKey key, final ByteBuffer buffer)
		{
			read(key, buffer, 0, buffer.capacity());
			return buffer;
		}

		/**
		 * The stage returns null, so getX returns its null default and the data arrives only in
		 * the buffer; a missing key or failed read leaves the buffer unchanged and is not
		 * reported.
		 */
		public ByteBuffer read(IKey key, final ByteBuffer buffer, final int offset, final int length)
		{
			getX(key, null, new ICustomTransactionStage<IReadContext, ByteBuffer>()
			{
				@Override
				public ByteBuffer process(IReadContext d) throws Exception
				{
					// Source offset is always 0, so this copies the first length bytes of the
					// value into the buffer at offset.
					d.read(0, buffer, offset, length);
					return null;
				}
			});
			return buffer;
		}

		public void write(IKey key, ByteBuffer buffer) throws Exception
		{
			write(key, buffer, 0, buffer.capacity());
		}

		/**
		 * Passes 0 as the first write argument, mirroring read, and copies length bytes from the
		 * buffer starting at offset.
		 */
		public void write(IKey key, final ByteBuffer buffer, final int offset, final int length) throws Exception
		{

			putX(key, new ICustomTransactionStage<IWriteContext, Void>()
			{
				@Override
				public Void process(IWriteContext d) throws Exception
				{
					d.write(0, buffer, offset, length);
					return null;
				}
			});

		}

		/**
		 * The whole array is streamed out; the stream is closed in finally so it is released even
		 * when the write throws.
		 */
		public void putBytes(IKey key, final byte[] data) throws Exception
		{
			putX(key, new ICustomTransactionStage<IWriteContext, Void>()
			{
				@Override
				public Void process(IWriteContext d) throws Exception
				{
					OutputStream out = d.getAsOutputStream();
					try
					{
						out.write(data);
					}
					finally
					{
						out.close();
					}
					return null;
				}
			});
		}

		/**
		 * The array is sized from getSize before reading; readFully throws if the stream ends
		 * early, and getX then turns that into defaultValue.
		 */
		public byte[] getBytes(IKey key, byte[] defaultValue)
		{
			return getX(key, defaultValue, new ICustomTransactionStage<IReadContext, byte[]>()
			{
				@Override
				public byte[] process(IReadContext d) throws Exception
				{
					InputStream in = d.getAsInputStream();
					byte[] buf;
					try
					{
						// The size is cast to int, so values of 2 GiB or more cannot be read this
						// way.
						buf = new byte[(int) d.getSize()];
						new DataInputStream(in).readFully(buf);
					}
					finally
					{
						in.close();
					}
					return buf;
				}
			});
		}

		/**
		 * The typed put and get pairs below delegate to stage classes, which define the stored
		 * encoding; a getter must use the read stage matching the write stage that stored the key.
		 */
		public void putBoolean(IKey key, boolean value) throws Exception
		{
			putX(key, new StoreBooleanWrite(value));
		}

		public Boolean getBoolean(IKey key, Boolean defaultValue)
		{
			return getX(key, defaultValue, new StoreBooleanRead());
		}

		public void putString(IKey key, String value) throws Exception
		{
			putX(key, new StoreStringWrite(value));
		}

		public String getString(IKey key, String defaultValue)
		{
			return getX(key, defaultValue, new StoreStringRead());
		}

		public void putInteger(IKey key, int value) throws Exception
		{
			putX(key, new StoreIntWrite(value));
		}

		public Integer getInteger(IKey key, Integer defaultValue)
		{
			return getX(key, defaultValue, new StoreIntRead());
		}

		public void putLong(IKey key, long value) throws Exception
		{
			putX(key, new StoreLongWrite(value));
		}

		public Long getLong(IKey key, Long defaultValue)
		{
			return getX(key, defaultValue, new StoreLongRead());
		}

		public void putStrings(IKey key, List<String> strings) throws Exception
		{
			putX(key, new StoreStringListWrite(strings));
		}

		public List<String> getStrings(IKey key, List<String> defaultValue)
		{
			return getX(key, defaultValue, new StoreStringListRead());
		}

		public void putSerializable(IKey key, java.io.Serializable object) throws Exception
		{
			putX(key, new StoreSerializableWrite(object));
		}

		public Serializable getSerializable(IKey key, Serializable defaultValue)
		{
			return getX(key, defaultValue, new StoreSerializableRead<Serializable>());
		}

	}

	public TypedKeyspaceDirect(IKeyspace delegate)
	{
		mDelegate = delegate;
	}

	public IKeyspace getKeyspace()
	{
		return mDelegate;
	}

	/**
	 * Commits only after the write succeeds; on failure it rolls back and rethrows. Every failure,
	 * including one from transactionStart, leaves this method as a RuntimeException.
	 */
	public void putX(IKey key, ICustomTransactionStage<IWriteContext, Void> write)
	{
		try
		{
			IKeyspaceTransaction tx = getKeyspace().transactionStart();
			try
			{
				tx.write(key, write);
				tx.commit();
			}
			catch (Exception e)
			{
				// ClosedByInterruptException comes from an interrupted thread during NIO channel
				// I/O and is not printed, but the rollback and rethrow still happen.
				if (!(e instanceof ClosedByInterruptException))
				{
					e.printStackTrace();
				}
				tx.rollback();
				throw e;
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				tx.rollback();
				throw new RuntimeException(t);
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * The read changes nothing, so the transaction is always rolled back in finally. Read failures
	 * are printed and swallowed, giving defaultValue; only a failure to start or roll back the
	 * transaction escapes.
	 */
	public <E> E getX(IKey key, E defaultValue, ICustomTransactionStage<IReadContext, E> read)
	{
		try
		{
			IKeyspaceTransaction tx = getKeyspace().transactionStart();
			try
			{
				E v = tx.read(key, read);
				if (v != null)
				{
					defaultValue = v;
				}
			}
			catch (Throwable t)
			{
				if (!(t instanceof ClosedByInterruptException))
				{
					t.printStackTrace();
				}

			}
			finally
			{
				tx.rollback();
			}

		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		return defaultValue;

	}
	
	
	/**
	 * The transaction is committed only when the callback returns normally; otherwise it is rolled
	 * back and the failure is rethrown, an Exception wrapped in a RuntimeException.
	 */
	public void performTransaction(Callable<Void, DirectTransaction> callback) 
	{
		try
		{
			IKeyspaceTransaction tx = getKeyspace().transactionStart();
			try
			{
				// Calls through DirectTransaction neither commit nor roll back, so the commit here
				// or the rollback below applies once to everything the callback did.
				callback.call(new DirectTransaction(tx));
				tx.commit();
			}
			catch (Throwable e)
			{

				tx.rollback();
				throw e;
			}

		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	

	/**
	 * A pure query, so the transaction is rolled back in finally whether or not exists throws.
	 */
	public boolean exists(IKey key)
	{
		try
		{
			IKeyspaceTransaction tx = getKeyspace().transactionStart();
			try
			{
				return tx.exists(key);
			}
			finally
			{
				tx.rollback();
			}

		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public long size(IKey key)
	{
		try
		{
			IKeyspaceTransaction tx = getKeyspace().transactionStart();
			try
			{
				return tx.size(key);
			}
			finally
			{
				tx.rollback();
			}

		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Commit runs in finally, so it happens even when delete throws; with KeyspaceReadonly, for
	 * example, the OperationNotSupportedException is followed by its empty commit and then
	 * wrapped.
	 */
	public void delete(IKey key)
	{
		try
		{
			IKeyspaceTransaction tx = getKeyspace().transactionStart();
			try
			{
				tx.delete(key);
			}
			finally
			{
				tx.commit();
			}

		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Encoding is done by the caller's ISerializer through the stage rather than by a fixed
	 * format.
	 */
	public <E> void putCGFaster(IKey key, final E value, final ISerializer<E> s)
	{
		putX(key, new StoreCGSerializerWrite<E>(value, s));
	}

	public <E> E getCGFaster(IKey key, E defaultValue, final ISerializer<E> s)
	{
		return getX(key, defaultValue, new StoreCGSerializerRead<E>(s));
	}

	/**
	 * Same as DirectTransaction.read, but in a transaction of its own that is rolled back
	 * afterwards.
	 */
	public ByteBuffer read(IKey key, final ByteBuffer buffer)
	{
		read(key, buffer, 0, buffer.capacity());
		return buffer;
	}

	public ByteBuffer read(IKey key, final ByteBuffer buffer, final int offset, final int length)
	{
		getX(key, null, new ICustomTransactionStage<IReadContext, ByteBuffer>()
		{
			@Override
			public ByteBuffer process(IReadContext d) throws Exception
			{
				d.read(0, buffer, offset, length);
				return null;
			}
		});
		return buffer;
	}

	public void write(IKey key, ByteBuffer buffer)
	{
		write(key, buffer, 0, buffer.capacity());
	}

	/**
	 * Runs through putX, so the bytes are committed on success and rolled back on any failure.
	 */
	public void write(IKey key, final ByteBuffer buffer, final int offset, final int length)
	{

		putX(key, new ICustomTransactionStage<IWriteContext, Void>()
		{
			@Override
			public Void process(IWriteContext d) throws Exception
			{
				d.write(0, buffer, offset, length);
				return null;
			}
		});

	}

	public void putBytes(IKey key, final byte[] data)
	{
		putX(key, new ICustomTransactionStage<IWriteContext, Void>()
		{
			@Override
			public Void process(IWriteContext d) throws Exception
			{
				OutputStream out = d.getAsOutputStream();
				try
				{
					out.write(data);
				}
				finally
				{
					out.close();
				}
				return null;
			}
		});
	}

	public byte[] getBytes(IKey key, byte[] defaultValue)
	{
		return getX(key, defaultValue, new ICustomTransactionStage<IReadContext, byte[]>()
		{
			@Override
			public byte[] process(IReadContext d) throws Exception
			{
				InputStream in = d.getAsInputStream();
				byte[] buf;
				try
				{
					buf = new byte[(int) d.getSize()];
					new DataInputStream(in).readFully(buf);
				}
				finally
				{
					in.close();
				}
				return buf;
			}
		});
	}

	public void putBoolean(IKey key, boolean value)
	{
		putX(key, new StoreBooleanWrite(value));
	}

	public Boolean getBoolean(IKey key, Boolean defaultValue)
	{
		return getX(key, defaultValue, new StoreBooleanRead());
	}

	public void putString(IKey key, String value)
	{
		putX(key, new StoreStringWrite(value));
	}

	public String getString(IKey key, String defaultValue)
	{
		return getX(key, defaultValue, new StoreStringRead());
	}

	public void putInteger(IKey key, int value)
	{
		putX(key, new StoreIntWrite(value));
	}

	public Integer getInteger(IKey key, Integer defaultValue)
	{
		return getX(key, defaultValue, new StoreIntRead());
	}

	public void putLong(IKey key, long value)
	{
		putX(key, new StoreLongWrite(value));
	}

	public Long getLong(IKey key, Long defaultValue)
	{
		return getX(key, defaultValue, new StoreLongRead());
	}

	public void putStrings(IKey key, List<String> strings)
	{
		putX(key, new StoreStringListWrite(strings));
	}

	public List<String> getStrings(IKey key, List<String> defaultValue)
	{
		return getX(key, defaultValue, new StoreStringListRead());
	}

	public void putSerializable(IKey key, java.io.Serializable object)
	{
		putX(key, new StoreSerializableWrite(object));
	}

	public Serializable getSerializable(IKey key, Serializable defaultValue)
	{
		return getX(key, defaultValue, new StoreSerializableRead<Serializable>());
	}

	/**
	 * The bitmap stages exist only on the outer class; DirectTransaction offers no bitmap access.
	 */
	public void putBitmap(IKey key, IBitmap bmp)
	{
		putX(key, new StoreBitmapWrite(bmp));
	}

	/**
	 * The pool is passed to the read stage; defaultValue is returned when the key is missing or
	 * decoding fails.
	 */
	public <Key> IBitmap getBitmap(IKey key, IBitmap defaultValue, KeyedObjectPool<Key, IBitmap> pool)
	{
		return getX(key, defaultValue, new StoreBitmapRead<Key>(pool));
	}

}
