/*
 * Stands in for the keyspace with a given id in a pool, and looks that keyspace up again on every
 * call instead of holding it. As a store observer, it tracks availability and moves its own
 * keyspace observers onto the real keyspace when it appears, and off it when it goes.
 * transactionStart() requires the tracked flag to agree with the pool. destroy() detaches from the
 * pool and drops the observers.
 */
package de.brilaro.keyvalue.keyspaces;

import de.brilaro.keyvalue.IKeyspace;
import de.brilaro.keyvalue.IKeyspaceBackend;
import de.brilaro.keyvalue.IKeyspaceObserver;
import de.brilaro.keyvalue.IKeyspacePool;
import de.brilaro.keyvalue.IKeyspaceTransaction;
import de.brilaro.keyvalue.IStoreObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class KeyspaceDelegate implements IKeyspaceBackend, IStoreObserver {

	private String mId;
	private IKeyspacePool mStore;
	/**
	 * Kept here so they can be attached again each time the keyspace becomes available.
	 */
	private List<IKeyspaceObserver> mObservers = Collections.synchronizedList(new ArrayList<IKeyspaceObserver>());
	private boolean mDestroyed;
	private boolean mIsAvailable;

	public KeyspaceDelegate(String id, IKeyspacePool store) {
		mId = id;
		mStore = store;
		mIsAvailable = mStore.getKeyspace(mId) != null;
		store.registerObserver(this);
	}

	@Override
	public IKeyspacePool getPool() {
		check();
		return mStore;
	}

	private void check() {
		if (mDestroyed) {
			throw new IllegalStateException("already destroyed, please check your calling code.");
		}
	}

	@Override
	public void persistenceFlush() throws Exception {
		IKeyspace ks = mStore.getKeyspace(mId);
		if (ks != null) {
			ks.persistenceFlush();
		}
	}

	@Override
	public IKeyspaceTransaction transactionStart() throws Exception {
		check();
		IKeyspace ks = mStore.getKeyspace(mId);

		// Throws when the flag set by the availability callbacks disagrees with the pool's current
		// lookup, for example a false flag while the keyspace is present.
		boolean check = ks != null;
		if (check != mIsAvailable) {
			throw new IllegalStateException("ks " + ks + " but available=" + mIsAvailable);
		}
		// When the keyspace is absent, the transaction comes from the pool's keyspace(mId) handle
		// instead.
		return ks != null ? ks.transactionStart() : mStore.keyspace(mId).get().transactionStart();
	}

	@Override
	public void registerObserver(IKeyspaceObserver observer) {
		check();
		unregisterObserver(observer); // avoid duplicates
		mObservers.add(observer);
		IKeyspace ks = mStore.getKeyspace(mId);
		if (ks != null) {
			ks.registerObserver(observer);
		}
	}

	@Override
	public void unregisterObserver(IKeyspaceObserver observer) {
		check();
		mObservers.remove(observer);
		IKeyspace ks = mStore.getKeyspace(mId);
		if (ks != null) {
			ks.unregisterObserver(observer);
		}
	}

	@Override
	public String getName() {
		return mId;
	}

	@Override
	public synchronized void destroy() throws Exception {
		if (!mDestroyed) {
			// The flag is set first, so the second of two calls does nothing.
			mDestroyed = true;
			mStore.unregisterObserver(this);
			mStore = null;
			mObservers.clear();
		}
	}

	@Override
	public boolean isDestroyed() {
		return mDestroyed;
	}

	@Override
	public void create(IKeyspacePool parent, Map<String, String> properties) throws Exception {
		throw new UnsupportedOperationException("this method does not make sense for a delegate");
	}

	@Override
	public void finalize() throws Throwable {
		destroy();
		super.finalize();
	}

	@Override
	public void onKeyspaceAvailable(IKeyspacePool store, String id) {
		check();
		// Only the keyspace this delegate stands for matters.
		if (!mId.equals(id)) {
			return;
		}
		mIsAvailable = true;
		IKeyspace ks = store.getKeyspace(id);
		// Loops over a snapshot, so observers added or removed meanwhile do not disturb the loop.
		for (Object o : mObservers.toArray()) {
			ks.registerObserver((IKeyspaceObserver) o);
		}
	}

	@Override
	public void onKeyspaceUnavailable(IKeyspacePool store, String id) {
		check();
		if (!mId.equals(id)) {
			return;
		}
		mIsAvailable = false;
		IKeyspace ks = store.getKeyspace(id);
		for (Object o : mObservers.toArray()) {
			ks.unregisterObserver((IKeyspaceObserver) o);
		}

	}

	@Override
	public void onDestroy(IKeyspacePool store) throws Exception {
		check();
		destroy();
	}

	@Override
	public void crashDown() throws Exception {
		IKeyspaceBackend ks = (IKeyspaceBackend) mStore.getKeyspace(mId);
		if (ks != null) {
			ks.crashDown();
		}
	}

	@Override
	public boolean scrub(boolean repair) throws Exception {
		IKeyspaceBackend ks = (IKeyspaceBackend) mStore.getKeyspace(mId);
		// An absent keyspace counts as a successful scrub.
		return ks != null ? ks.scrub(repair) : true;
	}

}
