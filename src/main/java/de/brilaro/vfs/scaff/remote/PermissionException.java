/*
 * Carries a refused-operation error from the remote layer, optionally wrapping its cause.
 */
package de.brilaro.vfs.scaff.remote;

/**
 * The remote service refused the operation for the session's user. Checked, and not an IOException.
 */
public class PermissionException extends Exception {

    public PermissionException(String message) {
        super(message);
    }

    public PermissionException(String message, Throwable cause) {
        super(message, cause);
    }
}
