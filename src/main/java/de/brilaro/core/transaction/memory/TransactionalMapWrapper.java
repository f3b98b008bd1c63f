/*
 * Overlays pending changes on a wrapped map: changed holds new values, removed holds deleted keys,
 * and cleared hides the whole base. Reads look at the overlay first and fall back to the base.
 * Commit replays the clear, then the removals, then the puts onto the base. Every public method
 * synchronizes on the wrapper.
 */
package de.brilaro.core.transaction.memory;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Wraps a map and layers the changes of one transaction over it. The changes belong to this
 * instance (not to a thread); commitTransaction applies them to the wrapped map and
 * rollbackTransaction drops them. Outside a transaction calls go straight to the wrapped map.
 * keySet, values and entrySet are snapshots.
 */
public class TransactionalMapWrapper<K, V> implements TransactionableMap<K, V> {

   private final Map<K, V> base;
   /**
    * True from startTransaction until commit or rollback; every operation branches on it.
    */
   private boolean inTransaction;
   /**
    * Set by clear inside a transaction; base entries then count as absent until commit clears the
    * base.
    */
   private boolean cleared;
   /**
    * changed and removed never share a key, because put drops the key from removed and remove
    * drops it from changed.
    */
   private final HashMap<K, V> changed = new HashMap<K, V>();
   /**
    * Holds plain Objects because remove accepts any Object as a key.
    */
   private final HashSet<Object> removed = new HashSet<Object>();

   public TransactionalMapWrapper(Map<K, V> base) {
      this.base = base;
   }

   @Override
   public synchronized void startTransaction() {
      // A second start discards the uncommitted changes of the previous transaction; transactions
      // do not nest.
      dropChanges();
      inTransaction = true;
   }

   @Override
   public synchronized void commitTransaction() {
      if (inTransaction) {
         // The order matters: clear, then remove, then put, so that clear() followed by put(k, v)
         // leaves exactly k in the base.
         if (cleared) {
            base.clear();
         }
         for (Object key : removed) {
            base.remove(key);
         }
         base.putAll(changed);
      }
      // Also runs when no transaction is open, so a commit outside a transaction leaves the base
      // untouched.
      dropChanges();
      inTransaction = false;
   }

   @Override
   public synchronized void rollbackTransaction() {
      dropChanges();
      inTransaction = false;
   }

   private void dropChanges() {
      cleared = false;
      changed.clear();
      removed.clear();
   }

   @Override
   public synchronized V get(Object key) {
      if (!inTransaction) {
         return base.get(key);
      }
      // changed is checked before cleared and removed, so a put after clear inside the transaction
      // stays visible.
      if (changed.containsKey(key)) {
         return changed.get(key);
      }
      if (cleared || removed.contains(key)) {
         return null;
      }
      return base.get(key);
   }

   @Override
   public synchronized boolean containsKey(Object key) {
      if (!inTransaction) {
         return base.containsKey(key);
      }
      if (changed.containsKey(key)) {
         return true;
      }
      return !cleared && !removed.contains(key) && base.containsKey(key);
   }

   @Override
   public synchronized V put(K key, V value) {
      if (!inTransaction) {
         return base.put(key, value);
      }
      // get returns the value visible inside the transaction, which may differ from the base
      // value.
      V old = get(key);
      removed.remove(key);
      changed.put(key, value);
      return old;
   }

   @Override
   public synchronized V remove(Object key) {
      if (!inTransaction) {
         return base.remove(key);
      }
      V old = get(key);
      changed.remove(key);
      // The key is recorded even if it never existed; commit then simply calls base.remove for it.
      removed.add(key);
      return old;
   }

   @Override
   public synchronized void putAll(Map<? extends K, ? extends V> m) {
      // Goes through put, so each entry takes the same transactional or direct path.
      for (Map.Entry<? extends K, ? extends V> e : m.entrySet()) {
         put(e.getKey(), e.getValue());
      }
   }

   @Override
   public synchronized void clear() {
      if (!inTransaction) {
         base.clear();
         return;
      }
      // Earlier pending puts and removals are discarded, because after a clear only later changes
      // count.
      dropChanges();
      cleared = true;
   }

   @Override
   public synchronized Set<K> keySet() {
      LinkedHashSet<K> keys = new LinkedHashSet<K>();
      // With cleared set, the base keys are skipped; base {a,b}, then clear and put c, gives [c].
      if (!inTransaction || !cleared) {
         keys.addAll(base.keySet());
      }
      if (inTransaction) {
         // removed and changed never share a key, so removing first cannot drop a key that was
         // put.
         keys.removeAll(removed);
         keys.addAll(changed.keySet());
      }
      return keys;
   }

   @Override
   public synchronized int size() {
      // Inside a transaction the size comes from building the merged key set, which takes time
      // linear in the number of keys.
      return inTransaction ? keySet().size() : base.size();
   }

   @Override
   public synchronized boolean isEmpty() {
      return size() == 0;
   }

   @Override
   public synchronized boolean containsValue(Object value) {
      // Builds the full value list, so the search is linear; a null value is matched through
      // ArrayList.contains.
      return values().contains(value);
   }

   @Override
   public synchronized Collection<V> values() {
      ArrayList<V> values = new ArrayList<V>();
      for (K key : keySet()) {
         // Each value is read through get, so pending changes show up.
         values.add(get(key));
      }
      return values;
   }

   @Override
   public synchronized Set<Map.Entry<K, V>> entrySet() {
      LinkedHashSet<Map.Entry<K, V>> entries = new LinkedHashSet<Map.Entry<K, V>>();
      for (K key : keySet()) {
         // The entries are immutable, so setValue throws and changes must go through put.
         entries.add(new AbstractMap.SimpleImmutableEntry<K, V>(key, get(key)));
      }
      return entries;
   }
}
