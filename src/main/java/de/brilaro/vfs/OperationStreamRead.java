/*
 * Opens an InputStream over the data, failing with IOException rather than FileSystemException.
 */
package de.brilaro.vfs;

import java.io.IOException;
import java.io.InputStream;

public interface OperationStreamRead {
    InputStream readStream() throws IOException;
}
