package de.brilaro.keyvalue;

import de.brilaro.core.lang.Destroyable;

/**
 * A named, transactional key-value space.
 */
public interface IKeyspace extends Destroyable {
	String getName();

	IKeyspaceTransaction transactionStart() throws Exception;

	void persistenceFlush() throws Exception;

	void registerObserver(IKeyspaceObserver observer);

	void unregisterObserver(IKeyspaceObserver observer);
}
