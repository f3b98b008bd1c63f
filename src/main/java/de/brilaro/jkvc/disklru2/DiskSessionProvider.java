/*
 * Opens one DiskLruCacheWDY on a directory and hands out DiskSession objects that all share it,
 * reusing sessions that were closed and returned. A static set of absolute paths stops two
 * providers in the same JVM from opening the same directory at once; close() releases the path
 * again.
 */
package de.brilaro.jkvc.disklru2;

import de.brilaro.jkvc.KVCException;
import de.brilaro.jkvc.Session;
import de.brilaro.jkvc.SessionProvider;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class DiskSessionProvider implements SessionProvider {

	/**
	 * Absolute paths of directories currently held by a provider; the constructor checks and
	 * updates it under its own monitor.
	 */
	private static Set<String> activeDirectories = new HashSet<String>();
	private DiskLruCacheWDY diskCache;
	private File dir; // TODO use a Resource here instead of File
	private List<DiskSession> openSessions; // TODO use a pool behavior??
	
	public DiskSessionProvider(File directory, long maxSize) throws IOException {
		this.dir = directory;
		this.openSessions = new LinkedList<>();
		
		synchronized (activeDirectories) {
			if (activeDirectories.contains(directory.getAbsolutePath())) {
				throw new IllegalArgumentException("already active " + dir);
			}
			// The path is registered only after open succeeds, so a failed open leaves the
			// directory free for a retry.
			this.diskCache = DiskLruCacheWDY.open(directory, 1, maxSize);
			activeDirectories.add(directory.getAbsolutePath());
		}
	}

	
	
	/**
	 * Flushes all pending information to the backend.
	 *
	 * @throws KVCException
	 *             if any error occur.
	 */
	@Override
	public void flush() throws KVCException {
		try {
			this.diskCache.flush();
		} catch (IOException e) {
			throw new KVCException(e);
		}
	}

	@Override
	public Session createSession() throws KVCException {
		synchronized (this.openSessions) {
			Session session;
			if (this.openSessions.size() == 0) {
				session = new DiskSession(this, this.diskCache);
			} else {
				// Reuses the oldest returned session; only when none is free does a new one get
				// built on the shared cache.
				session = this.openSessions.remove(0);
			}
			return session;
		}
	}

	void returnSession(DiskSession session) {
		synchronized (this.openSessions) {
			this.openSessions.add(session);
		}
	}

	@Override
	public void close() throws KVCException {
		try {
			this.diskCache.close();
			activeDirectories.remove(this.dir.getAbsolutePath());
		} catch (IOException e) {
			throw new KVCException(e);
		}
	}
}
