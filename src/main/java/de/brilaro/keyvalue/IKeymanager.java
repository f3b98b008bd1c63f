package de.brilaro.keyvalue;

import de.brilaro.core.transaction.memory.TransactionableMap;
import de.brilaro.keyvalue.internal.DATEntry;

import java.io.IOException;

/**
 * Maps keys to their allocation entries, transactionally.
 */
public interface IKeymanager extends IPersistence {
	TransactionableMap<IKey, DATEntry> transactionStart();

	<K, V> void transactionRollback(TransactionableMap<K, V> tx);

	<K, V> void transactionCommit(TransactionableMap<K, V> tx) throws IOException;

	DATEntry createEntry(IKey key, boolean free, long p0, long p1);

	IKey createKey(DATEntry entry);

	IKey createKey(IKey key, boolean reuse);
}
