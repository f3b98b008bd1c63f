/*
 * Carries a refused-session error from the remote layer, with or without the underlying cause.
 */
package de.brilaro.vfs.scaff.remote;

/**
 * The remote service refused the session: VFSStream authenticates again and retries. Checked, and not an
 * IOException, so that VFSStream tells it apart from a transport error.
 */
public class AuthException extends Exception {

    public AuthException(String message) {
        super(message);
    }

    public AuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
