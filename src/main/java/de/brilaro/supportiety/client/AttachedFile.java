/*
 * Immutable description of one attachment: the file, the MIME type to send with it, and a name
 * kept apart from the file's own name. All three are fixed at construction.
 */
package de.brilaro.supportiety.client;

import java.io.File;

public class AttachedFile {
	private final File file;
	private final String mimeType;
	private final String name;

	public AttachedFile(File file, String mimeType, String name) {
		this.file = file;
		this.mimeType = mimeType;
		this.name = name;
	}

	public File getFile() {
		return file;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getName() {
		return name;
	}
}
