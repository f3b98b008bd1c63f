/*
 * Identifies image formats either by file-name extension or by comparing the first bytes of a
 * stream with each constant's magic header. Constants are tried in declaration order and the first
 * match wins, so for a ".gif" name detect(String) returns GIF and never GIF87a. Byte detection
 * consumes the bytes it reads from the stream, so callers needing the data afterwards must reopen
 * or reset it.
 */
package de.brilaro.gplus;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * list of supported (and detectable by magic) image file formats.
 */
public enum ImageFileFormat {
	JFIF(new byte[] { (byte) 0xFF, (byte) 0xD8 }, ".jpg", ".jpeg"), GIF(
			new byte[] { 'G', 'I', 'F', '8', '9', 'a' }, ".gif"), GIF87a(
			new byte[] { 'G', 'I', 'F', '8', '7', 'a' }, ".gif"), PNG(
			new byte[] { (byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A }, ".png");

	private static final ImageFileFormat[] types = values();
	private final String[] extensions;
	private final byte[] magicHeader;

	private ImageFileFormat(final byte[] magicHeader, String... extensions) {
		this.extensions = extensions;
		this.magicHeader = magicHeader;
	}

	public boolean hasMagicBytes(String fname) throws IOException {
		final FileInputStream fin = new FileInputStream(fname);
		try {
			return hasMagicBytes(fin);
		} finally {
			fin.close();
		}
	}

	public boolean hasMagicBytes(InputStream in) throws IOException {

		byte[] tmp = new byte[magicHeader.length];
		// A single read may return fewer bytes than requested; unfilled bytes stay zero and then
		// normally make the comparison fail.
		in.read(tmp);
		return Arrays.equals(magicHeader, tmp);
	}

	public boolean hasExtension(final String fname) {
		boolean result = false;
		if (fname != null && fname.length() != 0) {
			// Lower-casing lets "IMG.JPG" match ".jpg".
			final String s = fname.toLowerCase();
			for (final String ext : extensions) {
				if (s.endsWith(ext)) {
					return true;
				}
			}

		}
		return result;
	}

	public static ImageFileFormat detect(String fname) {
		for (final ImageFileFormat format : types) {
			if (format.hasExtension(fname)) {
				return format;
			}
		}
		return null;
	}

	/**
	 * An IOException yields null, the same result as no matching header.
	 */
	public static ImageFileFormat detect(InputStream in) {
		try {
			return readFormat(in);
		} catch (IOException e) {

		}
		return null;
	}

	static ImageFileFormat readFormat(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		byte[] readBuffer = null;
		int offset = 0;
		// The buffer grows to each header's length, keeping the bytes already read, and only the
		// missing tail is read. With the order JFIF, GIF, GIF87a, PNG this reads 2 bytes, then 4
		// more, then 0, then 2. The arraycopy needs header lengths that never shrink along the
		// declaration order.
		for (final ImageFileFormat format : types) {
			if (readBuffer == null
					|| readBuffer.length != format.magicHeader.length) {
				if (readBuffer != null) {
					byte[] nbuf = new byte[format.magicHeader.length];
					System.arraycopy(readBuffer, 0, nbuf, 0, readBuffer.length);
					readBuffer = nbuf;
				} else {
					readBuffer = new byte[format.magicHeader.length];
				}
			}
			in.read(readBuffer, offset, readBuffer.length - offset);
			offset = readBuffer.length;
			if (Arrays.equals(readBuffer, format.magicHeader)) {
				return format;
			}
		}
		return null;

	}

}
