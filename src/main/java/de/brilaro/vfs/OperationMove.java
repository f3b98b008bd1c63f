/*
 * Reparents or renames an object, each returning a resulting VirtualDataObject.
 */
package de.brilaro.vfs;

public interface OperationMove {
    VirtualDataObject assignParent(VirtualDataObject parent) throws FileSystemException;
    VirtualDataObject setId(String newId) throws FileSystemException;
}
