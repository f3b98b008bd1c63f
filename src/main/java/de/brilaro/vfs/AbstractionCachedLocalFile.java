package de.brilaro.vfs;

/**
 * {@link #isLocalFileAvailable()} indicates if the object can be accessed locally (available immediately).
 */
public interface AbstractionCachedLocalFile extends OperationLocalFile {

	/**
	 * True when the file can be read locally without waiting.
	 */
	boolean isLocalFileAvailable();
}
