/*
 * Opens an OutputStream for writing the data, failing with IOException.
 */
package de.brilaro.vfs;

import java.io.IOException;
import java.io.OutputStream;

public interface OperationStreamWrite {
    OutputStream writeStream() throws IOException;
}
