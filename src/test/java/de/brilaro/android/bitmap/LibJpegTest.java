/*
 * Host test of the LibJpeg codec, run like the LibJPEGTurbo test with a 21x30 one-colour bitmap
 * and the same colour check.
 */
package de.brilaro.android.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import de.brilaro.test.AndroidHostTest;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LibJpegTest extends AndroidHostTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void compressedBitmapDecompressesToTheSameSizeAndColour() throws Exception
	{
		// Fails early if the native library did not load.
		assertTrue(LibJpeg.LIB_AVAILABLE);
		Bitmap bmp = LibJPEGTurboTest.bitmap(21, 30);
		String file = new File(tmp.getRoot(), "w.jpg").getPath();

		LibJpeg.encodeFile(bmp, Bitmap.CompressFormat.JPEG, 90, file);
		Bitmap back = LibJpeg.decodeFile(file);

		// Again the sizes are not multiples of the 8-pixel JPEG block.
		assertEquals(21, back.getWidth());
		assertEquals(30, back.getHeight());
		// decoded as RGBX, not grey
		LibJPEGTurboTest.assertSameColour(bmp, back);
	}
}
