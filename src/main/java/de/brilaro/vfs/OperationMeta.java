/*
 * Reads creation time, modification time and blob size; only the size can throw.
 */
package de.brilaro.vfs;

public interface OperationMeta {
    long getCreatedAt();

    long getLastModified();

    long getBlobSize() throws FileSystemException;
}
