/*
 * Defines the work on one key-value session: entries are written whole with put or combined field
 * by field with merge, read back as results, removed singly or all at once, and grouped in
 * transactions.
 */
package de.brilaro.jkvc;

/**
 * A session on a key-value context: entries are put, merged, read and removed by id.
 * A session must be closed after use.
 */
public interface Session {

	Transaction beginTransaction() throws KVCException;

	/**
	 * replaces the entry stored under the id
	 */
	void put(String id, Entry entry) throws KVCException;

	/**
	 * adds the fields of the entry to the one stored under the id
	 */
	void merge(String id, Entry entry) throws KVCException;

	void remove(String id) throws KVCException;

	void removeAll() throws KVCException;

	/**
	 * @return the result for the id or null if there is none
	 */
	Result get(String id) throws KVCException;

	void close() throws KVCException;

	void flush() throws KVCException;

	long getSize() throws KVCException;
}
