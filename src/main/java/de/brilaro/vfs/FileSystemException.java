/*
 * Unchecked base exception of the virtual filesystem: it extends RuntimeException, so methods may
 * throw it undeclared, and each constructor forwards message and cause unchanged.
 */
package de.brilaro.vfs;

/**
 * Is thrown if anything bad happens.
 */
public class FileSystemException extends RuntimeException{
	private static final long serialVersionUID = 6011498465954088809L;

	public FileSystemException() {
    }

    public FileSystemException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public FileSystemException(String detailMessage) {
        super(detailMessage);
    }

    public FileSystemException(Throwable throwable) {
        super(throwable);
    }

}
