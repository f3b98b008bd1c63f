package de.brilaro.keyvalue;

import de.brilaro.core.pool.KeyedObjectPool;

import java.util.Iterator;

public interface ITypedTransaction<K, E> {
	void delete(K key) throws Exception;

	void put(K key, E value) throws Throwable;

	E get(K key) throws Throwable;

	E get(K key, E reuse) throws Throwable;

	E get(K key, E reuse, KeyedObjectPool<K, E> pool) throws Throwable;

	boolean exists(K key) throws Exception;

	void commit() throws Exception;

	void rollback() throws Exception;

	Iterator<IKey> list() throws Throwable;
}
