/*
 * Creates a named child object, taking a flag for an empty one.
 */
package de.brilaro.vfs;

public interface OperationCreate {
    VirtualDataObject createChild(String name, boolean empty) throws FileSystemException;
}
