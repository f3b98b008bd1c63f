package de.brilaro.keyvalue;

import java.util.Map;

/**
 * A keyspace implementation as the pool creates it (by reflection, through a no-arg constructor).
 */
public interface IKeyspaceBackend extends IKeyspace {
	void create(IKeyspacePool pool, Map<String, String> properties) throws Exception;

	IKeyspacePool getPool();

	/**
	 * Closes without flushing, as if the process died.
	 */
	void crashDown() throws Exception;

	/**
	 * Checks the stored data.
	 *
	 * @return true if something was found (and repaired, if asked)
	 */
	boolean scrub(boolean repair) throws Exception;
}
