package de.brilaro.vfs;

import java.io.File;

/**
 * A provider having this capability may access to its internal data directly.
 */
public interface OperationLocalFile {
    /**
     * Direct local file; no FileSystemException is declared, unlike most capabilities.
     */
    File getFile();

    /**
     * Can be retrieved separately from the file.
     */
    String getAbsolutePath();
}
