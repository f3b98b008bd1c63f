package de.brilaro.jkvc.mem;

import de.brilaro.jkvc.KVCException;
import de.brilaro.jkvc.KVCMap;
import de.brilaro.jkvc.SessionManager;
import de.brilaro.jkvc.SessionProvider;
import de.brilaro.jkvc.SessionProviderBuilder;

public class MemSessionProviderBuilder implements SessionProviderBuilder{

	@Override
	public SessionProvider register(String alias) throws KVCException {		
		MemSessionProvider p = new MemSessionProvider();
		SessionManager.registerSessionProvider(p, alias);
		return p;
	}
	
	/**
	 * Factory method which registers a memory session and creates/returns a new map
	 */
	public static <E> KVCMap<E> createMap(String alias){
		// Registers a new provider without checking for an existing one; getMap does that check
		// first.
		new MemSessionProviderBuilder().register(alias);
		return new KVCMap<E>(alias);
	}

	/**
	 * Returns a KVC map for the alias, registering a memory session first if no provider exists for it.
	 */
	public static <E> KVCMap<E> getMap(String alias){		
		return SessionManager.hasSessionProvider(alias)?new KVCMap<E>(alias):createMap(alias);
	}
}
