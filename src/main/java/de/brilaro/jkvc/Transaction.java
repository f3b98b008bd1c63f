/*
 * Ends a unit of session work by committing it or rolling it back.
 */
package de.brilaro.jkvc;

public interface Transaction {

	void commit() throws KVCException;

	void rollback() throws KVCException;
}
