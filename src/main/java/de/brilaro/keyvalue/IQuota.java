package de.brilaro.keyvalue;

import de.brilaro.core.lang.Destroyable;

import java.util.Map;

/**
 * Limits a keyspace; it observes the keyspace it is created for.
 */
public interface IQuota extends IKeyspaceObserver, Destroyable {
	void create(IKeyspacePool pool, IKeyspaceBackend keyspace, Map<String, String> properties) throws Exception;

	void flush() throws Exception;
}
