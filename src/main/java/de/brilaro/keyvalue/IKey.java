package de.brilaro.keyvalue;

/**
 * A key of a keyspace, identified by its bytes.
 */
public interface IKey {
	byte[] getData();
}
