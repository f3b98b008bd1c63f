package de.brilaro.core.concurrent;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Per-key read/write locks, created on demand and dropped when unused. Locking an entity also
 * read-locks its ancestors from getParent.
 */
public class ReentrantReadWriteLockManager<Type> {
	private static final boolean DEBUG = false;
	/**
	 * Also serves as the monitor for every useCount and lockCounter change.
	 */
	private Map<Type, LockInfo> mLocked = new HashMap<Type, LockInfo>();

	private LockInfo getLockObject(Type f) {
		synchronized (mLocked) {
			LockInfo lock = mLocked.get(f);
			if (lock == null) {
				lock = new LockInfo();
				mLocked.put(f, lock);
			}
			// useCount counts callers between get and return. The entry is removed only when this
			// and lockCounter are both zero.
			lock.useCount++;
			return lock;
		}
	}

	private void returnLockObject(LockInfo info, Type f) {
		synchronized (mLocked) {
			info.useCount--;
			if (info.useCount == 0 && info.lockCounter == 0) {
				mLocked.remove(f);
			}
		}
	}

	private void ensureRead(Type f) {
		LockInfo info = getLockObject(f);

		try {
			synchronized (mLocked) {
				// Counted before blocking in lock(), so a waiting thread keeps the entry mapped.
				// Otherwise another caller could get a fresh LockInfo with a different lock.
				info.lockCounter++;
			}

			info.rwlock.readLock().lock();
		} finally {
			returnLockObject(info, f);
		}
	}

	private void ensureWrite(Type f) {
		LockInfo info = getLockObject(f);

		try {
			synchronized (mLocked) {
				info.lockCounter++;
			}
			info.rwlock.writeLock().lock();
		} finally {
			returnLockObject(info, f);
		}
	}

	private void ensureReadUnlock(Type f) {
		LockInfo info = getLockObject(f);

		try {
			// Unlock runs first. If the lock is not held it throws, and the counter stays
			// unchanged.
			info.rwlock.readLock().unlock();
			synchronized (mLocked) {
				info.lockCounter--;
			}
		} finally {
			returnLockObject(info, f);
		}
	}

	private void ensureWriteUnlock(Type f) {
		LockInfo info = getLockObject(f);

		try {
			info.rwlock.writeLock().unlock();
			synchronized (mLocked) {
				info.lockCounter--;
			}
		} finally {
			returnLockObject(info, f);
		}
	}

	/**
	 * use this read lock on the entity of f, including all up its parent chain. The caller is responsible to also call
	 * {@link #unlockRead} when it is done.
	 * 
	 * @param f
	 */
	public void lockRead(Type f) {
		// Locks go from the entity upward to the root, and unlockRead follows the same order.
		while (f != null) {
			ensureRead(f);
			f = getParent(f);
		}
	}

	/**
	 * By default there are no parents, so only the entity itself is locked.
	 */
	protected Type getParent(Type f) {
		return null;
	}

	protected boolean entityExists(Type f) {
		return true;
	}

	/**
	 * use a write lock on the entity f itself and a read lock on all of its parents. The caller is responsible to also
	 * call {@link #unlockWrite} when it is done.
	 * 
	 * @param f
	 */
	public void lockWrite(Type f) {

		// Parents are only read-locked, so siblings can be write-locked at once, while a write
		// lock on a parent waits for them.
		ensureWrite(f);

		f = getParent(f);

		while (f != null) {
			ensureRead(f);
			f = getParent(f);
		}
	}

	/**
	 * Releases one read lock of the entity and of each of its parents
	 * 
	 * @param f
	 */
	public void unlockRead(Type f) {
		while (f != null) {

			ensureReadUnlock(f);

			f = getParent(f);
		}
	}

	@SuppressWarnings("unused")
	private void logThread(String msg) {
		System.out.println(Thread.currentThread().getName() + "@" + Thread.currentThread().hashCode() + " " + msg);
	}

	/**
	 * Releases the write lock of the entity and one read lock of each of its parents
	 * 
	 * @param f
	 */
	public void unlockWrite(Type f) {
		// Releases in the same order lockWrite acquired.
		ensureWriteUnlock(f);

		f = getParent(f);

		while (f != null) {
			ensureReadUnlock(f);
			f = getParent(f);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString()).append("\n");
		synchronized (mLocked) {
			for (Map.Entry<Type, LockInfo> entry : mLocked.entrySet()) {
				sb.append(entry.getKey()).append("has ").append(entry.getValue().lockCounter).append(" locks :\n");
				for (Thread t : entry.getValue().rwlock.getQueuedWriterThreads()) {
					sb.append("awaiting write for ").append(t.getName()).append("\n");
				}

				for (Thread t : entry.getValue().rwlock.getQueuedReaderThreads()) {
					sb.append("awaiting read for ").append(t.getName()).append("\n");
				}
			}
		}
		return sb.toString();
	}
	private class LockInfo {
		int lockCounter, useCount;
		MyReentrantReadWriteLock rwlock;

		public LockInfo() {
			rwlock = new MyReentrantReadWriteLock();
		}
	}
	
	/**
	 * Exists only to make the protected queued-thread getters callable from toString.
	 */
	private static class MyReentrantReadWriteLock extends ReentrantReadWriteLock{
		private static final long serialVersionUID = -1448112964265667974L;

		@Override
		protected Collection<Thread> getQueuedReaderThreads() {		
			return super.getQueuedReaderThreads();
		}

		@Override
		protected Collection<Thread> getQueuedThreads() {
			return super.getQueuedThreads();
		}
		
		@Override
		protected Collection<Thread> getQueuedWriterThreads() {
			return super.getQueuedWriterThreads();
		}
	}
}
