package de.brilaro.keyvalue;

import java.io.IOException;
import java.util.List;

/**
 * A keyspace that is only rebuilt as a whole, from sorted data or from another keyspace.
 */
public interface IKeyspaceBackendReadonly extends IKeyspaceBackend {
	void update(List<byte[]> sortedKeys, BinarySearch.DataCallback data) throws IOException;

	void update(IKeyspace source) throws Exception;
}
