/*
 * Exposes a CRC32 checksum as a long, throwing FileSystemException on failure.
 */
package de.brilaro.vfs;

public interface OperationCRC32 {
    long getCRC32() throws FileSystemException;
}
