/*
 * Keeps idle objects in one list per key and counts the borrowed objects per key and in total,
 * with every count guarded by the pool's monitor. borrowObject either takes an idle object or
 * reserves a slot, then makes the object through the factory outside the lock, activates it and
 * may validate it. returnObject passivates the object and then keeps it idle or destroys it. Each
 * return, and each failed borrow, calls notifyAll to wake blocked borrowers. The only factory call
 * made while the lock is held is the destroy inside hasRoom.
 */
package de.brilaro.core.pool.internal;

import de.brilaro.core.pool.KeyedObjectPool;
import de.brilaro.core.pool.KeyedPoolableObjectFactory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * A keyed pool with per-key and total limits. maxActive limits the borrowed objects per key,
 * maxTotal the objects (borrowed and idle) of all keys, maxIdle the idle objects per key; a
 * negative limit means none. When a key is exhausted, whenExhaustedAction decides: fail, block
 * (up to maxWait ms, forever if it is not positive) or grow. The idle-eviction arguments (minIdle,
 * the eviction run settings and testWhileIdle) are taken for the constructor's shape; no evictor
 * runs.
 */
public class GenericKeyedObjectPool<K, V> implements KeyedObjectPool<K, V> {

   /**
    * Values for whenExhaustedAction; any other value acts like grow, because borrowObject tests
    * only for fail and block.
    */
   public static final byte WHEN_EXHAUSTED_FAIL = 0;
   public static final byte WHEN_EXHAUSTED_BLOCK = 1;
   public static final byte WHEN_EXHAUSTED_GROW = 2;

   private final KeyedPoolableObjectFactory<K, V> factory;
   private final int maxActive;
   private final byte whenExhaustedAction;
   private final long maxWait;
   private final int maxIdle;
   private final int maxTotal;
   private final boolean testOnBorrow;
   private final boolean testOnReturn;
   private final boolean lifo;

   /**
    * Borrowing takes from the head of each list, so lifo decides whether the most recently
    * returned object or the oldest one is reused.
    */
   private final Map<K, LinkedList<V>> idle = new HashMap<K, LinkedList<V>>();
   /**
    * Includes slots reserved while an object is still being made; an entry can fall back to 0 but
    * is never removed.
    */
   private final Map<K, Integer> active = new HashMap<K, Integer>();
   /**
    * totalActive and totalIdle are the sums over active and idle; hasRoom compares their sum with
    * maxTotal.
    */
   private int totalActive;
   private int totalIdle;

   public GenericKeyedObjectPool(KeyedPoolableObjectFactory<K, V> factory, int maxActive, byte whenExhaustedAction,
            long maxWait, int maxIdle, int maxTotal, int minIdle, boolean testOnBorrow, boolean testOnReturn,
            long timeBetweenEvictionRunsMillis, int numTestsPerEvictionRun, long minEvictableIdleTimeMillis,
            boolean testWhileIdle, boolean lifo) {
      this.factory = factory;
      this.maxActive = maxActive;
      this.whenExhaustedAction = whenExhaustedAction;
      this.maxWait = maxWait;
      this.maxIdle = maxIdle;
      this.maxTotal = maxTotal;
      this.testOnBorrow = testOnBorrow;
      this.testOnReturn = testOnReturn;
      this.lifo = lifo;
   }

   @Override
   public V borrowObject(K key) throws Exception {
      // The deadline is computed once, so repeated waits share one maxWait budget; when maxWait is
      // not positive, the deadline is never checked.
      final long deadline = System.currentTimeMillis() + maxWait;
      while (true) {
         V obj = null;
         boolean make = false;
         // Only the bookkeeping happens under the lock; the decision made here leaves the block in
         // obj and make.
         synchronized (this) {
            LinkedList<V> list = idle.get(key);
            if (list != null && !list.isEmpty()) {
               obj = list.removeFirst();
               totalIdle--;
            } else if (!hasRoom(key)) {
               if (whenExhaustedAction == WHEN_EXHAUSTED_FAIL) {
                  throw new NoSuchElementException("pool exhausted for " + key);
               } else if (whenExhaustedAction == WHEN_EXHAUSTED_BLOCK) {
                  long left = deadline - System.currentTimeMillis();
                  // Gives up once the deadline has passed; for example, with maxWait 500 and a
                  // wake-up after 300 ms, the next wait lasts at most 200 ms.
                  if (maxWait > 0 && left <= 0) {
                     throw new NoSuchElementException("timeout waiting for an object of " + key);
                  }
                  // wait releases the monitor so that returns can notify; the loop then re-checks
                  // from the start, because an idle object or room may have appeared, or the
                  // wake-up was spurious.
                  wait(maxWait > 0 ? left : 0);
                  continue;
               }
               // Grow makes an object even past maxActive or maxTotal, so the counts can exceed
               // those limits.
               make = true;
            } else {
               make = true;
            }
            // The slot is counted before the object exists, so other borrowers see it as taken
            // while makeObject runs outside the lock.
            addActive(key, 1);
         }
         try {
            if (make) {
               obj = factory.makeObject(key);
            }
            factory.activateObject(key, obj);
            // A validation failure becomes an exception, so the catch below handles it the same
            // way as a failed activation.
            if (testOnBorrow && !factory.validateObject(key, obj)) {
               throw new IllegalStateException("object failed validation");
            }
            return obj;
         } catch (Exception e) {
            synchronized (this) {
               addActive(key, -1);
               notifyAll();
            }
            // obj is null only when makeObject itself threw; an object that was made, or taken
            // from idle, and then failed is destroyed.
            if (obj != null) {
               destroy(key, obj);
            }
            // Only a failure of a newly made object is rethrown; destroy swallows its own errors,
            // so it cannot replace e.
            if (make) {
               throw e;
            }
            // an idle object that fails activation or validation is dropped and the next one tried
         }
      }
   }

   @Override
   public void returnObject(K key, V obj) throws Exception {
      // A false validation or a throwing passivation marks the object for destruction instead of
      // reaching the caller.
      boolean keep = !testOnReturn || factory.validateObject(key, obj);
      if (keep) {
         try {
            factory.passivateObject(key, obj);
         } catch (Exception e) {
            keep = false;
         }
      }
      synchronized (this) {
         // The borrowed count drops even when the object will be destroyed, so its slot is freed
         // either way.
         addActive(key, -1);
         LinkedList<V> list = idle.get(key);
         if (list == null) {
            list = new LinkedList<V>();
            idle.put(key, list);
         }
         // maxIdle caps the list: with maxIdle 2 and two objects already idle, a third return is
         // destroyed; 0 keeps none and a negative value keeps all.
         if (keep && (maxIdle < 0 || list.size() < maxIdle)) {
            if (lifo) {
               list.addFirst(obj);
            } else {
               list.addLast(obj);
            }
            totalIdle++;
            // Clearing obj marks it as kept, so the destroy after the lock runs only for rejected
            // objects, and it runs unlocked.
            obj = null;
         }
         // Wakes blocked borrowers whether or not the object was kept, since an active slot was
         // freed either way.
         notifyAll();
      }
      if (obj != null) {
         destroy(key, obj);
      }
   }

   /**
    * Whether one more object may be made for the key. When only the total limit stands in the way,
    * an idle object of another key is destroyed to make room.
    */
   private boolean hasRoom(K key) {
      Integer count = active.get(key);
      // The per-key limit is checked first, so a key at maxActive waits or fails even when total
      // capacity is free.
      if (maxActive >= 0 && count != null && count >= maxActive) {
         return false;
      }
      // Idle objects count toward maxTotal: with maxTotal 10, 6 borrowed and 4 idle, nothing new
      // fits until one idle object is evicted.
      if (maxTotal < 0 || totalActive + totalIdle < maxTotal) {
         return true;
      }
      // This key's own list is empty whenever hasRoom is called, so the victim always belongs to
      // another key; it comes from the first non-empty list in HashMap order and is destroyed
      // while the lock is held.
      for (Map.Entry<K, LinkedList<V>> e : idle.entrySet()) {
         if (!e.getValue().isEmpty()) {
            V victim = e.getValue().removeLast();
            totalIdle--;
            destroy(e.getKey(), victim);
            return true;
         }
      }
      return false;
   }

   /**
    * Called with +1 when a slot is reserved and with -1 when it is released or returned; the
    * per-key and total counts always move together.
    */
   private void addActive(K key, int delta) {
      Integer count = active.get(key);
      active.put(key, (count == null ? 0 : count) + delta);
      totalActive += delta;
   }

   private void destroy(K key, V obj) {
      try {
         factory.destroyObject(key, obj);
      } catch (Exception e) {
         // a failing destroy leaves nothing to undo
      }
   }
}
