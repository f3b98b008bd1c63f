package de.brilaro.core.pool;

/**
 * A pool of objects kept per key.
 */
public interface KeyedObjectPool<K, V> {

   /**
    * Takes an idle object for the key, or makes a new one.
    */
   V borrowObject(K key) throws Exception;

   /**
    * Gives a borrowed object back to the pool.
    */
   void returnObject(K key, V obj) throws Exception;
}
