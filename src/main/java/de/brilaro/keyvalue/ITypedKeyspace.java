package de.brilaro.keyvalue;

import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.lang.Callable;
import de.brilaro.core.lang.Destroyable;
import de.brilaro.core.pool.KeyedObjectPool;

/**
 * A keyspace of values of one type; every call runs asynchronously in its own transaction.
 */
public interface ITypedKeyspace<K extends IKey, E> extends Destroyable {
	IKeyspace getKeyspace();

	ListenableFuture<E> get(K key);

	ListenableFuture<E> get(K key, E reuse);

	ListenableFuture<E> get(K key, E reuse, KeyedObjectPool<K, E> pool);

	ListenableFuture<Void> put(K key, E value);

	ListenableFuture<Void> delete(K key);

	<R> ListenableFuture<R> submit(Callable<R, ITypedTransaction<K, E>> callback);

	ListenableFuture<Boolean> exists(K key);

	ListenableFuture<Long> size(K key);
}
