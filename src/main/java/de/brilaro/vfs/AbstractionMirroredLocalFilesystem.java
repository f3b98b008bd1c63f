package de.brilaro.vfs;

import java.io.File;

/**
 * Describes a VDO which is backed by a real file on the local filesystem.
 */
public interface AbstractionMirroredLocalFilesystem {
	/**
	 * Return a local copy on the physical filesystem, which mirrors this file
	 *
	 * @return null or a file
	 */
	File getRealFile();

}
