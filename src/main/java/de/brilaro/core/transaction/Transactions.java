package de.brilaro.core.transaction;

import de.brilaro.core.transaction.memory.TransactionableMap;
import de.brilaro.core.transaction.memory.TransactionalMapWrapper;

import java.util.Map;

/**
 * Factory for transactional wrappers supporting transactions.
 */
public class Transactions {
   /**
    * Isolation level constants; ImplTransaction in the file package reports
    * ISOLATION_LEVEL_READ_COMMITTED from getIsolationLevel.
    */
   public final static int ISOLATION_LEVEL_READ_UNCOMMITTED = 0;
   
   public final static int ISOLATION_LEVEL_READ_COMMITTED = 1;
   
   public final static int ISOLATION_LEVEL_REPEATABLE_READS = 2;
   
   public final static int ISOLATION_LEVEL_SERIALIZABLE = 3;

   /**
    * Wraps the given map and starts a transaction on it.
    */
   public static <K,V> TransactionableMap<K,V>start(Map<K, V> map) {
      // The transaction is started before the wrapper is returned, so callers get a map already
      // inside a transaction and end it with commit or rollback.
      TransactionalMapWrapper mapWrapper = new TransactionalMapWrapper(map);
      mapWrapper.startTransaction();
      return mapWrapper;
   }

   /**
    * Rollback the given transactional map.
    */
   public static <K,V> void rollback(TransactionableMap<K, V> transaction) {
      transaction.rollbackTransaction();
   }

   /**
    * Commit the changes in the given transaction map.
    */
   public static <K,V> void commit(TransactionableMap<K, V> transaction) {
      transaction.commitTransaction();
      
   }
   

}
