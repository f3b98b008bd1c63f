/*
 * Extends Map with start, commit and rollback calls that bracket a set of changes.
 */
package de.brilaro.core.transaction.memory;

import java.util.Map;

/**
 * A map whose changes are collected in a transaction and reach the underlying map only on commit.
 */
public interface TransactionableMap<K, V> extends Map<K, V> {

   void startTransaction();

   void commitTransaction();

   void rollbackTransaction();
}
