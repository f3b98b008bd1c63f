/*
 * Hands out sessions for one key-value context and flushes or closes the context as a whole.
 */
package de.brilaro.jkvc;

/**
 * Creates the sessions of one key-value context; registered by alias in the SessionManager.
 */
public interface SessionProvider {

	void flush() throws KVCException;

	Session createSession() throws KVCException;

	void close() throws KVCException;
}
