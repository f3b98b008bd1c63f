package de.brilaro.keyvalue;

/**
 * Is told of every transaction step of a keyspace; a quota may refuse a step with a QuotaException.
 */
public interface IKeyspaceObserver {
	void onTransactionStarted(IKeyspaceBackend ks, IKeyspaceTransaction tx) throws QuotaException;

	void onTransactionRead(IKeyspaceBackend ks, IKeyspaceTransaction tx, IKey key, long bytes) throws QuotaException;

	void onTransactionWritten(IKeyspaceBackend ks, IKeyspaceTransaction tx, IKey key, long oldSize, long newSize) throws QuotaException;

	void onTransactionDeleted(IKeyspaceBackend ks, IKeyspaceTransaction tx, IKey key, long deletedBytes) throws QuotaException;

	void onTransactionExists(IKeyspaceBackend ks, IKeyspaceTransaction tx, IKey key) throws QuotaException;

	void onCommitted(IKeyspaceBackend ks, IKeyspaceTransaction tx) throws Exception;

	void onRolledback(IKeyspaceBackend ks, IKeyspaceTransaction tx) throws Exception;

	void onFatalCorruption(IKeyspaceBackend ks, Throwable t);
}
