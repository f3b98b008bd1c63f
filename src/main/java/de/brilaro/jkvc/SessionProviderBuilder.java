/*
 * Builds a session provider and registers it under an alias in one step.
 */
package de.brilaro.jkvc;

/**
 * Builds a SessionProvider and registers it in the SessionManager under the alias.
 */
public interface SessionProviderBuilder {

	SessionProvider register(String alias) throws KVCException;
}
