/*
 * The per-object callbacks a keyed pool calls. In GenericKeyedObjectPool, activate runs on every
 * borrow and passivate on every return, and validate runs only when testing is switched on.
 */
package de.brilaro.core.pool;

/**
 * Makes, checks and disposes the objects of a {@link KeyedObjectPool}.
 */
public interface KeyedPoolableObjectFactory<K, V> {

   V makeObject(K key) throws Exception;

   void destroyObject(K key, V obj) throws Exception;

   boolean validateObject(K key, V obj);

   void activateObject(K key, V obj) throws Exception;

   void passivateObject(K key, V obj) throws Exception;
}
