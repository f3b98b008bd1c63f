package de.brilaro.vfs;

import java.io.InputStream;
import java.util.List;

/**
 * Bundles the given VDOs into one blob, which is returned as a stream.
 */
public interface OperationServerSidePack {
    /**
     * Zip is the only algorithm value defined by this enum.
     */
    enum PackAlgorithm{Zip}
    InputStream packServerSide(VirtualDataObject toZip, List<VirtualDataObject> children, PackAlgorithm algorithm) throws FileSystemException;
}
