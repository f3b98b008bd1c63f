/*
 * Pushes the local state of an object to the remote service.
 */
package de.brilaro.vfs.scaff.remote;

public interface OperationSync {
    void syncToRemote();
}
