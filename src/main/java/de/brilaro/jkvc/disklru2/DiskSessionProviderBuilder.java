/*
 * Collects a directory and a size limit, then builds a DiskSessionProvider and registers it with
 * SessionManager under the given alias.
 */
package de.brilaro.jkvc.disklru2;

import de.brilaro.jkvc.KVCException;
import de.brilaro.jkvc.SessionManager;
import de.brilaro.jkvc.SessionProvider;
import de.brilaro.jkvc.SessionProviderBuilder;

import java.io.File;

/**
 * Creating a DiskSessionProviderBuilder
 */
public class DiskSessionProviderBuilder implements SessionProviderBuilder {

	private File file;
	/**
	 * Without setCapacity the limit stays at Long.MAX_VALUE.
	 */
	private long quota = Long.MAX_VALUE;

	public DiskSessionProviderBuilder setCapacity(long bytes) {
		this.quota = bytes;
		return this;

	}

	public DiskSessionProviderBuilder setDirectory(File dir) {
		this.file = dir;
		return this;
	}

	@Override
	public SessionProvider register(String alias) throws KVCException {
		if (this.file == null) {
			throw new KVCException("you must set the directory");
		}
		try {
			DiskSessionProvider provider = new DiskSessionProvider(this.file, this.quota);
			SessionManager.registerSessionProvider(provider, alias);

			return provider;
		} catch (Exception e) {
			throw new KVCException(e);
		}
	}
}
