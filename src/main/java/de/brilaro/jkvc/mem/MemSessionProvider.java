/*
 * Wraps one MemSession created along with the provider; every createSession call returns that same
 * instance, so all callers share its data, and flush and close do nothing.
 */
package de.brilaro.jkvc.mem;

import de.brilaro.jkvc.KVCException;
import de.brilaro.jkvc.Session;
import de.brilaro.jkvc.SessionProvider;

public class MemSessionProvider implements SessionProvider{
	private MemSession session = new MemSession();
	@Override
	public void flush() throws KVCException {
	}

	@Override
	public Session createSession() throws KVCException {
		return session;
	}

	@Override
	public void close() throws KVCException {
	}

}
