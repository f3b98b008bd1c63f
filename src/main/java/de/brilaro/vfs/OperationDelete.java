/*
 * Deletes the object, reporting failure as a FileSystemException.
 */
package de.brilaro.vfs;

public interface OperationDelete {
    void delete() throws FileSystemException;
}
