/*
 * Immutable width and height pair for an image, with scale ratios against another size and value
 * equality over both fields. The static decodeFromImage methods get the size from a file or a
 * stream. The file variant opens the file and hands a buffered stream to UtilImageResolution for
 * the stored size. If asked, it then swaps width and height according to the EXIF orientation read
 * by ImageOrientation, and closes the file in every case.
 */
package de.brilaro.gplus;

import de.brilaro.gplus.internal.UtilImageResolution;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Represents the dimension (width and height) of an image.
 * 
 */
public final class Dimension implements Serializable {

	private static final long serialVersionUID = -7795712636170678023L;
	private final int width;
	private final int height;

	public Dimension(final int width, final int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Returns the width.
	 * 
	 * @return The width
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Returns the height.
	 * 
	 * @return The height
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * Returns the amount of pixels (width * height)
	 * 
	 * @return The pixel count.
	 */
	public int getPixel() {
		// The int product wraps for very large sizes; for example, 50000 by 50000 exceeds
		// Integer.MAX_VALUE.
		return width * height;
	}

	/**
	 * The result is the ratio of d to this size; for example, d width 800 against width 400 gives
	 * 2.0. A zero width gives Infinity, or NaN if d is also zero.
	 */
	public float getScaleWidth(Dimension d) {
		return (float) d.getWidth() / (float) width;
	}

	public float getScaleHeight(Dimension d) {
		return (float) d.getHeight() / (float) height;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + height;
		result = prime * result + width;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Dimension other = (Dimension) obj;
		if (height != other.height) {
			return false;
		}
		if (width != other.width) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "Dimension [width=" + width + ", height=" + height + "]";
	}

	@Deprecated
	public static Dimension decodeFromImage(String fname) throws IOException {
		return decodeFromImage(fname, false);
	}

	/**
	 * Any failure while reading the orientation is swallowed, so the unrotated stored size is
	 * returned instead.
	 */
	public static Dimension decodeFromImage(String fname, boolean autoRotate)
			throws IOException {
		ImageOrientation orientation = null;
		if (autoRotate) {
			try {
				orientation = ImageOrientation.decodeFromImage(fname);
			} catch (Exception e2) {

			}

		}
		FileInputStream fin = new FileInputStream(fname);
		try {
			final Dimension dim = decodeFromImage(new BufferedInputStream(fin));
			if (orientation == null) {
				return dim;
			}
			return (orientation.rotate(dim));
		} finally {
			// Closing the underlying file stream also releases the BufferedInputStream wrapper,
			// which is not closed on its own.
			fin.close();
		}

	}

	public static Dimension decodeFromImage(InputStream stream)
			throws IOException {
		return UtilImageResolution.getImageDimension(stream);
	}

}
