/*
 * Returns two image Dimension values, one plain and one rotated.
 */
package de.brilaro.vfs;

import de.brilaro.core.graphics.Dimension;

public interface OperationImageSize {
    Dimension getImageSize() throws FileSystemException;

    Dimension getImageSizeRotated() throws FileSystemException;
}
