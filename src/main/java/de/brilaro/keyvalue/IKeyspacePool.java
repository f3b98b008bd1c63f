package de.brilaro.keyvalue;

import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.lang.Destroyable;

/**
 * Opens and manages the keyspaces its KeyspacePoolManager configures.
 */
public interface IKeyspacePool extends Destroyable {
	void registerObserver(IStoreObserver observer);

	void unregisterObserver(IStoreObserver observer);

	/**
	 * opens the keyspace if needed
	 */
	ListenableFuture<IKeyspace> keyspace(String id);

	/**
	 * @return the keyspace if it is open, else null; opens nothing
	 */
	IKeyspace getKeyspace(String id);

	ListenableFuture<Void> keyspaceRemove(String id);

	ListenableFuture<Void> keyspaceTearDown(String id);

	ListenableFuture<Boolean> keyspaceExists(String id);

	ListenableFuture<Void> close();

	ListenableFuture<Void> flush();

	KeyspacePoolManager getManager();
}
