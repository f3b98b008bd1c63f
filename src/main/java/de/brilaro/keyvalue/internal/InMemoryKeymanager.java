/*
 * Keeps key entries in memory in a concurrent hash map and hands out transactions as
 * TransactionalMapWrapper views over that map, whose commit throws once the manager has been
 * destroyed. Keys and entries are built by converting key bytes with DATEntry.convertAddress for
 * the adt type given at construction. Entries are ObjectDATEntry, which add an arbitrary object
 * payload. Persistence is trivial: flushing does nothing, completion is always true and a scan
 * reports true.
 */
package de.brilaro.keyvalue.internal;

import de.brilaro.core.concurrent.FutureProgress;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.lang.Destroyable;
import de.brilaro.core.transaction.TransactionFailedException;
import de.brilaro.core.transaction.memory.TransactionableMap;
import de.brilaro.core.transaction.memory.TransactionalMapWrapper;
import de.brilaro.keyvalue.IKey;
import de.brilaro.keyvalue.IKeymanager;
import de.brilaro.keyvalue.Key;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * InMemoryKeymanager Class.
 * 
 * 
 */
public class InMemoryKeymanager implements IKeymanager, Destroyable {
	/**
	 * The shared map that every transaction wrapper reads from and commits into.
	 */
	private ConcurrentHashMap<IKey, DATEntry> mEntries = new ConcurrentHashMap<IKey, DATEntry>();
	private boolean mDestroyed;
	private byte mAdtType;

	/**
	 * Instantiates a new in memory keymanager.
	 * 
	 * @param adtType
	 *            the adt type
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public InMemoryKeymanager(byte adtType) throws IOException {
		mAdtType = adtType;
	}

	@Override
	public TransactionableMap<IKey, DATEntry> transactionStart() {

		checkThrowState();
		// Commit is checked against the destroyed flag, so a transaction opened before destroy
		// cannot commit afterwards.
		TransactionalMapWrapper mapWrapper = new TransactionalMapWrapper(mEntries) {
			@Override
			public void commitTransaction() {
				if (mDestroyed) {
					throw new TransactionFailedException("cannot commit transaction, already closed");
				}
				super.commitTransaction();
			}
		};
		// The transaction is started before the wrapper is returned, so callers only commit or
		// roll back.
		mapWrapper.startTransaction();
		return mapWrapper;
	}

	@Override
	public <K, V> void transactionRollback(TransactionableMap<K, V> map) {
		map.rollbackTransaction();
	}

	@Override
	public <K, V> void transactionCommit(TransactionableMap<K, V> map) throws IOException {
		map.commitTransaction();
	}

	public byte getADType() {
		return mAdtType;
	}

	@Override
	public void destroy() throws Exception {
		// The synchronized check makes destroy idempotent: the flush runs once, and later calls do
		// nothing.
		synchronized (this) {
			if (!mDestroyed) {
				persistenceFlush();
				mDestroyed = true;
			}
		}
	}

	@Override
	public boolean isDestroyed() {
		return mDestroyed;
	}

	@Override
	public void finalize() throws Throwable {
		destroy();
		super.finalize();
	}

	@Override
	public ObjectDATEntry createEntry(IKey key, boolean free, long payload0, long payload1) {
		// The key bytes are converted for this manager's adt type, and the new entry starts out
		// not dirty.
		return new ObjectDATEntry(free, getADType(), payload0, payload1, DATEntry.convertAddress(key.getData(), getADType()), false);
	}

	@Override
	public IKey createKey(DATEntry entry) {
		return new Key(entry.getKey());
	}

	@Override
	public IKey createKey(IKey key, boolean reuse) {
		// A fresh Key is built from the converted bytes whatever the value of reuse.
		return new Key(DATEntry.convertAddress(key.getData(), getADType()));
	}

	@Override
	public boolean persistenceComplete() {
		return true;
	}

	@Override
	public void persistenceFlush() throws Exception {
		// nop
	}

	private void checkThrowState() {
		if (mDestroyed) {
			throw new IllegalStateException("keymanager is already destroyed");
		}
	}

	@Override
	public ListenableProgressFuture<FutureProgress, Boolean> persistenceScan(boolean repair) {
		// The task is named by this manager's toString and yields true without inspecting the map.
		return GCD.submit(this.toString(), new ProgressCallable<FutureProgress, Boolean>() {

			@Override
			public Boolean call() throws Exception {
				return true;
			}
		});
	}

	/**
	 * ObjectDATEntry Class extends the {@link DATEntry} by a payload object field.
	 * 
	 * 
	 */
	public static class ObjectDATEntry extends DATEntry {

		/**
		 * Arbitrary object carried alongside the two long payloads; it starts out null.
		 */
		private Object payloadObject;

		/**
		 * Instantiates a new object DATEntry.
		 * 
		 * @see DATEntry
		 */
		public ObjectDATEntry(boolean free, byte type, long payload0, long payload1, byte[] key, boolean dirty) {
			super(free, type, payload0, payload1, key, dirty);
		}

		/**
		 * Returns the object payload.
		 * 
		 * @return ObjectPayload
		 */
		public Object getPayloadObject() {
			return payloadObject;
		}

		/**
		 * Sets the object payload.
		 * 
		 * @param payloadObject
		 *            the new payload object
		 */
		public void setPayloadObject(Object payloadObject) {
			this.payloadObject = payloadObject;
		}
	}

}
