package de.brilaro.jkvc;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the registered session providers by alias.
 */
public class SessionManager {

	private static SessionManager sInstance = new SessionManager();
	/**
	 * Reads need no lock; the concurrency level of 1 sizes the map for one updating thread at a
	 * time.
	 */
	private Map<String, SessionProvider> providers = new ConcurrentHashMap<String, SessionProvider>(10, 0.9f, 1);

	/**
	 * register the session provider on the session manager
	 * 
	 * 
	 * @param se the session provider
	 */
	public static void registerSessionProvider(SessionProvider se, String Alias) throws KVCException
	{
		sInstance.register(se, Alias);
	}

	/**
	 * deregister an already registered session provider. after
	 * deregistration it can be registered again.
	 * 
	 * 
	 * @param se the session provider
	 * 
	 * @throws KVCException
	 */
	public static void deregisterSessionProvider(SessionProvider se, String Alias) throws KVCException
	{
		sInstance.unregister(se, Alias);
	}

	/**
	 * deregisters the session provider for given alias and closes it.
	 * 
	 * @param alias
	 * @throws KVCException
	 */
	public static void shutdown(String alias) throws KVCException
	{
		// Throws KVCException for an unknown alias before anything is deregistered or closed.
		SessionProvider se = getSessionProvider(alias);

		// Deregistered before closing, so createSession can no longer hand out sessions from the
		// closing provider.
		deregisterSessionProvider(se, alias);

		se.close();
	}

	/**
	 * gives the internal provider map as copy
	 * 
	 * 
	 * @return providers
	 */	
	public static Map<String, SessionProvider> getProviders()
	{			
		// A copy, so callers cannot change the registry through it.
		Map<String, SessionProvider> cpy = new HashMap<String, SessionProvider>(sInstance.providers);
		return cpy;		
	}


	/**
	 * creates a session for given alias.
	 * 
	 * 
	 * @param Alias
	 * 
	 * @return session
	 * 
	 * @throws KVCException
	 */
	public static Session createSession(String Alias) throws KVCException
	{
		// Throws IllegalArgumentException for a null alias and KVCException for an unknown one;
		// each call creates a new session, which the caller must close.
		return getSessionProvider(Alias).createSession();
	}	

	/**
	 * gives the session provider for given alias
	 * 
	 * 
	 * @param Alias
	 * 
	 * @return sessionProvider
	 * 
	 * @throws KVCException
	 */
	public static SessionProvider getSessionProvider(String Alias) throws KVCException
	{		
		if(Alias == null)
			throw new IllegalArgumentException("null is not a valid alias");

		return sInstance.getProvider(Alias);
	}	

	/**
	 * checks if a provider is already registered
	 * @param Alias
	 * @return true if already registered
	 */
	public static boolean hasSessionProvider(String Alias) {
		if(Alias == null)
			throw new IllegalArgumentException("null is not a valid alias");

		return sInstance.exists(Alias);
	}
	
	/**
	 * flushes all registered providers 
	 * @throws KVCException
	 */
	public static void flushAll() throws KVCException{
		// If one flush throws, the remaining providers are not flushed.
		for(SessionProvider sp : sInstance.providers.values()){
			sp.flush();
		}
	}





	/**
	 * Only the single instance sInstance exists.
	 */
	private SessionManager()
	{		

	}


	private SessionProvider getProvider(String Alias)
	{
		if(Alias == null)
			throw new IllegalArgumentException("null is not a valid alias");

		SessionProvider result = providers.get(Alias);
		if(result == null){
			throw new KVCException("no provider is registered for "+Alias);
		}

		return result;
	}

	/**
	 * register the session provider
	 */
	private void register(SessionProvider se, String Alias) 
	{
		if(se == null || Alias == null)
			throw new IllegalArgumentException();

		// A second provider for the same alias is rejected; deregister the first to replace it.
		SessionProvider existing = this.providers.get(Alias);

		if(existing != null)
			throw new KVCException("already registered "+existing+" for "+ Alias);

		this.providers.put(Alias, se);
	}

	/**
	 * deregister the session provider
	 */
	private void unregister(SessionProvider se, String Alias) 
	{
		if(se == null || Alias == null)
			throw new IllegalArgumentException();

		// se must be non-null but is not compared with the registered provider; whatever is
		// registered under the alias gets removed.
		SessionProvider existing = this.providers.get(Alias);

		if(existing == null)
			throw new KVCException("no such registered "+existing+" for "+ Alias);

		this.providers.remove(Alias);
	}

	private boolean exists(String Alias) 
	{		
		return providers.containsKey(Alias);
	}	
}
