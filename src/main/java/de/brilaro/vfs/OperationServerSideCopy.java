package de.brilaro.vfs;

/**
 * Defines a VDO which is able to perform a fast copy, directly on the server.
 */
public interface OperationServerSideCopy {
    /**
     * Returns a VirtualDataObject for the copy made at dst.
     */
    VirtualDataObject copyServerSide(VirtualDataObject dst) throws FileSystemException;
}
