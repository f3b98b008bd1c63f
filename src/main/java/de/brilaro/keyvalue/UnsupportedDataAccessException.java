/*
 * Checked exception offering the usual four constructors, for a message, a cause, both, or
 * neither, and adding nothing beyond Exception.
 */
package de.brilaro.keyvalue;

public class UnsupportedDataAccessException extends Exception {
    public UnsupportedDataAccessException() {
    }

    public UnsupportedDataAccessException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public UnsupportedDataAccessException(String detailMessage) {
        super(detailMessage);
    }

    public UnsupportedDataAccessException(Throwable throwable) {
        super(throwable);
    }
}
