/*
 * Keeps the owning pool and a list of observers, and forwards each transaction event (start, read,
 * write, delete, exists, commit, rollback, corruption) to every registered observer in
 * registration order. Subclasses call the protected notify methods from their own transaction
 * code. Registration and most notify loops lock on the observer list, so the list cannot change
 * during one of those dispatches. An exception thrown by an observer ends the loop, so later
 * observers miss that event and the exception reaches the subclass that called notify.
 */
package de.brilaro.keyvalue.internal;

import de.brilaro.keyvalue.IKey;
import de.brilaro.keyvalue.IKeyspaceBackend;
import de.brilaro.keyvalue.IKeyspaceObserver;
import de.brilaro.keyvalue.IKeyspacePool;
import de.brilaro.keyvalue.IKeyspaceTransaction;
import de.brilaro.keyvalue.QuotaException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base implementation of the {@link de.brilaro.keyvalue.IKeyspaceBackend} contract, which keeps the pool and
 * notifies registered {@link de.brilaro.keyvalue.IKeyspaceObserver}s about transaction events.
 */
public abstract class AbsKeyspace implements IKeyspaceBackend {
    private IKeyspacePool              mPool;
    /**
     * A copy-on-write list lets notifyCorrupted iterate a snapshot without taking the lock.
     */
    private List<IKeyspaceObserver> mObserver = new CopyOnWriteArrayList<IKeyspaceObserver>();

    @Override
    public void create(IKeyspacePool parent, Map<String, String> properties) throws Exception {
        // Stored only here, so getPool returns null until create has run.
        mPool = parent;
    }

    @Override
    public void registerObserver(IKeyspaceObserver observer) {
        synchronized (mObserver) {
            // Removing first keeps each observer in the list at most once, matched by equals, and
            // a repeated registration moves it to the end of the notification order.
            unregisterObserver(observer);
            mObserver.add(observer);
        }
    }


    @Override
    public void unregisterObserver(IKeyspaceObserver observer) {
        synchronized (mObserver) {
            mObserver.remove(observer);
        }
    }

    private boolean hasNoObserver() {
        //checked without synchronization, so the common case without observers avoids locking
        return mObserver.size() == 0;
    }

    protected void notifyTransactionStart(IKeyspaceTransaction tx) throws QuotaException {
        if (!hasNoObserver()) {
            synchronized (mObserver) {
                // The size is read once; holding the lock keeps it valid for the whole loop.
                for (int i = 0, s = mObserver.size(); i < s; i++) {
                    mObserver.get(i).onTransactionStarted(this, tx);
                }
            }
        }
    }

    protected void notifyTransactionRead(IKeyspaceTransaction tx, IKey key, long readBytes) throws QuotaException {
        if (!hasNoObserver()) {
            synchronized (mObserver) {
                for (int i = 0, s = mObserver.size(); i < s; i++) {
                    mObserver.get(i).onTransactionRead(this, tx, key, readBytes);
                }
            }
        }
    }

    protected void notifyTransactionWritten(IKeyspaceTransaction tx, IKey key, long oldSize, long newSize) throws QuotaException {
        if (!hasNoObserver()) {
            synchronized (mObserver) {
                for (int i = 0, s = mObserver.size(); i < s; i++) {
                    mObserver.get(i).onTransactionWritten(this, tx, key, oldSize, newSize);
                }
            }
        }
    }

    protected void notifyTransactionDeleted(IKeyspaceTransaction tx, IKey key, long deleted) throws QuotaException {
        if (!hasNoObserver()) {
            synchronized (mObserver) {
                for (int i = 0, s = mObserver.size(); i < s; i++) {
                    mObserver.get(i).onTransactionDeleted(this, tx, key, deleted);
                }
            }
        }
    }

    protected void notifyTransactionExists(IKeyspaceTransaction tx, IKey key) throws QuotaException {
        if (!hasNoObserver()) {
            synchronized (mObserver) {
                for (int i = 0, s = mObserver.size(); i < s; i++) {
                    mObserver.get(i).onTransactionExists(this, tx, key);
                }
            }
        }
    }

    /**
     * Declares Exception rather than QuotaException, so a commit observer may fail with any
     * checked exception.
     */
    protected void notifyTransactionCommitted(IKeyspaceTransaction tx) throws Exception {
        if (!hasNoObserver()) {
            synchronized (mObserver) {
                for (int i = 0, s = mObserver.size(); i < s; i++) {
                    mObserver.get(i).onCommitted(this, tx);
                }
            }
        }
    }

    protected void notifyTransactionRolledBack(IKeyspaceTransaction tx) throws Exception {
        if (!hasNoObserver()) {
            synchronized (mObserver) {
                for (int i = 0, s = mObserver.size(); i < s; i++) {
                    mObserver.get(i).onRolledback(this, tx);
                }
            }
        }
    }

    /**
     * Unlike the other notify methods, this one takes no lock and declares no exception; it walks
     * a snapshot, so observers added during the loop are not called.
     */
    protected void notifyCorrupted(Throwable t) {
        for (IKeyspaceObserver observer : mObserver) {
            observer.onFatalCorruption(this, t);
        }
    }


    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public IKeyspacePool getPool() {
        return mPool;
    }
    
    /**
     * The base implementation checks nothing and always returns false, whatever repair is.
     */
    @Override
    public boolean scrub(boolean repair) throws Exception {
        return false;
    }
}
