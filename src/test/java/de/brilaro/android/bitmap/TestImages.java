/*
 * Writes test images as compressed blue bitmaps. When an orientation above 0 is given, an EXIF
 * APP1 segment is spliced in. The method returns the file that ExifSample.write produced.
 */
package de.brilaro.android.bitmap;

import android.graphics.Bitmap;
import android.graphics.Color;

import de.brilaro.gplus.ExifSample;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;

/**
 * Image files of width x height for the tests, as JPEG (optionally with an EXIF orientation) or
 * PNG.
 */
public class TestImages
{
	public static File write(File file, int width, int height, Bitmap.CompressFormat format, int exifOrientation)
			throws IOException
	{
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 95 applies to JPEG; PNG is lossless and ignores it.
		bmp.compress(format, 95, out);
		byte[] data = out.toByteArray();
		// 0 or a negative value means no EXIF segment, so PNG files are written exactly as
		// compressed.
		if (exifOrientation > 0)
		{
			// The orientation segment is built big-endian and inserted into the JPEG bytes.
			data = ExifSample.withSegment(data, ExifSample.app1(exifOrientation, ByteOrder.BIG_ENDIAN));
		}
		return ExifSample.write(file, data);
	}
}
