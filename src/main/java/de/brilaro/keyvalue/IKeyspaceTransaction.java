package de.brilaro.keyvalue;

import java.util.Iterator;

public interface IKeyspaceTransaction extends Iterable<IKey> {
	<T> T read(IKey key, ICustomTransactionStage<IReadContext, T> stage) throws Exception;

	void write(IKey key, ICustomTransactionStage<IWriteContext, Void> stage) throws Exception;

	boolean exists(IKey key) throws Exception;

	/**
	 * @return the size of the value in bytes
	 */
	long size(IKey key) throws Exception;

	void delete(IKey key) throws Exception;

	void clear() throws Exception;

	void commit() throws Exception;

	void rollback() throws Exception;

	Iterator<IKey> list() throws Throwable;
}
