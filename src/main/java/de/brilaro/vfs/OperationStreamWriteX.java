/*
 * Adds a writeStream overload that takes a maxSize on top of the plain one.
 */
package de.brilaro.vfs;

import java.io.IOException;
import java.io.OutputStream;

public interface OperationStreamWriteX extends OperationStreamWrite {
    OutputStream writeStream(long maxSize) throws IOException;
}
