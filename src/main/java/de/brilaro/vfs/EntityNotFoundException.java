/*
 * A FileSystemException subtype thrown when a URI has no entity behind it; like its parent it is
 * unchecked, and its constructors pass message and cause straight up.
 */
package de.brilaro.vfs;

/**
 * This is thrown, if an URI does not exist.
 */
public class EntityNotFoundException extends FileSystemException {
	private static final long serialVersionUID = 4603299760219556567L;

	public EntityNotFoundException() {}

	public EntityNotFoundException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public EntityNotFoundException(String detailMessage) {
		super(detailMessage);
	}

	public EntityNotFoundException(Throwable throwable) {
		super(throwable);
	}

}
