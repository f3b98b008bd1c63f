/*
 * Builds a key from a file's absolute path, optionally followed by a token and the last-modified
 * time as decimal text, encoded with the platform default charset.
 */
package de.brilaro.keyvalue;

import java.io.File;

public class KFile extends Key {
	private static final long serialVersionUID = 3088872088045049806L;

	public KFile(File key, boolean includeLastMod) {
		String s = key.getAbsolutePath();
		if (includeLastMod) {
			s += key.lastModified();
		}
		updateKey(s.getBytes());

	}

	public KFile(File key, String token, boolean includeLastMod) {
		String s = key.getAbsolutePath() + token;
		if (includeLastMod) {
			s += key.lastModified();
		}
		updateKey(s.getBytes());
	}

	/**
	 * Includes the last-modified time, so changing the file gives a different key.
	 */
	public KFile(File key) {
		this(key, true);
	}
}
