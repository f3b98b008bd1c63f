/*
 * Declares thumbnail access at a requested size: as a stream, as a file, or a cache check.
 */
package de.brilaro.vfs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface AbstractionThumbnail {
	InputStream getThumbnail(int size) throws IOException;

	File getThumbnailAsFile(int size) throws IOException;

	boolean hasThumbnailInCache(int size) throws IOException;
}
