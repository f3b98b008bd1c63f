/*
 * Maps the eight EXIF orientation values to a rotation in degrees plus a flip, and derives the
 * displayed size of an image. decodeFromImage reads tag 274 from the IFD0 directory of a JPEG file
 * and looks the value up with fromExif. A missing tag, an unknown value or any read error gives
 * TopLeftSide, so it never returns null.
 */
package de.brilaro.gplus;

import de.brilaro.gplus.internal.exif.ExifIFD0Directory;
import de.brilaro.gplus.internal.exif.JpegMetadataReader;

import java.io.File;

import org.slf4j.LoggerFactory;

/**
 * enumerates the set of orientation, which can be applied on an image.
 */
public enum ImageOrientation {
	/**
	 * also normal == "no rotation" orientation (OriginTopLeftSide).
	 */
	TopLeftSide(1, 0, ImageFlip.None),

	TopRightSide(2, 0, ImageFlip.Horizontal),

	BottomRightSide(3, 180, ImageFlip.None), BottomLeftSide(4, 0,
			ImageFlip.Vertical), LeftSideTop(5, 90, ImageFlip.Horizontal),

	RightSideTop(6, 90, ImageFlip.None),

	RightSideBottom(7, -90, ImageFlip.Horizontal),

	LeftSideBottom(8, -90, ImageFlip.None);

	/**
	 * values() returns a new array on each call, so the lookup in fromExif reuses this cached
	 * copy.
	 */
	private static final ImageOrientation[] tmp = values();

	/**
	 * EXIF orientation tag value.
	 */

	private final int exifOrientationValue;

	private final int rotationDegree;

	private final ImageFlip flip;

	private ImageOrientation(final int exifOrientationValue,
			final int rotationDegree, final ImageFlip flip) {
		this.exifOrientationValue = exifOrientationValue;
		this.rotationDegree = rotationDegree;
		this.flip = flip;
	}

	/**
	 * returns the EXIF orientation value, which is required when writing EXIF
	 * metatags.
	 */
	public int getEXIFOrientationValue() {
		return exifOrientationValue;
	}

	public int getDegree() {
		return rotationDegree;
	}

	/**
	 * EXIF values 5 to 8 turn the image by a quarter, so a 4000x3000 dimension becomes 3000x4000;
	 * every other orientation keeps the size unchanged.
	 */
	public Dimension rotate(Dimension dim) {
		switch (this) {
		case LeftSideTop:
		case RightSideTop:
		case RightSideBottom:
		case LeftSideBottom:
			dim = new Dimension(dim.getHeight(), dim.getWidth());
			break;
		default:
			break;
		}
		return dim;
	}

	public ImageFlip getFlipping() {
		return flip;
	}

	public static ImageOrientation fromExif(int exifValue) {
		for (final ImageOrientation orientation : tmp) {
			if (orientation.exifOrientationValue == exifValue) {
				return orientation;
			}
		}
		return TopLeftSide;
	}

	public static ImageOrientation decodeFromImage(final String fname) {
		File f = new File(fname);
		ImageOrientation orientation = null;
		try {
			ExifIFD0Directory dir = JpegMetadataReader.readMetadata(f)
					.getDirectory(ExifIFD0Directory.class);
			// 274 is the EXIF orientation tag
			if (!dir.containsTag(274)) {
				return TopLeftSide;
			}
			orientation = fromExif(dir.getInt(274));
		} catch (Exception e) {
			// Only the file name is logged, not the exception, and this includes a missing IFD0
			// directory that fails on containsTag.
			LoggerFactory.getLogger(ImageOrientation.class).warn(
					"failed to parse jpeg " + f);
			return TopLeftSide;
		}

		return orientation;
	}
}
