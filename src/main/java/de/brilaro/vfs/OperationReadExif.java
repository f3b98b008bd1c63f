/*
 * Returns EXIF attributes as a string-to-string map, declaring no checked exception.
 */
package de.brilaro.vfs;

import java.util.Map;

public interface OperationReadExif {
    Map<String, String> getExifAttributes();
}
