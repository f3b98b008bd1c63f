/*
 * Host test of the LibJPEGTurbo codec. It encodes a one-colour bitmap to a temporary JPEG file,
 * decodes it again, and checks size and colour. The bitmap and colour helpers are shared with the
 * LibJpeg test.
 */
package de.brilaro.android.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import de.brilaro.test.AndroidHostTest;

import java.io.File;
import java.nio.ByteBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LibJPEGTurboTest extends AndroidHostTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A w x h bitmap of one opaque colour. */
	static Bitmap bitmap(int w, int h)
	{
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xFF2080E0);
		return bmp;
	}

	/**
	 * The first three bytes of a pixel, the colour the codecs read and write (RGBX), whatever order
	 * the host's bitmaps keep their channels in, come back within the JPEG's loss.
	 */
	static void assertSameColour(Bitmap expected, Bitmap actual)
	{
		ByteBuffer e = ByteBuffer.allocate(expected.getByteCount());
		expected.copyPixelsToBuffer(e);
		ByteBuffer a = ByteBuffer.allocate(actual.getByteCount());
		actual.copyPixelsToBuffer(a);
		// Only the last pixel is compared, which is enough for a one-colour bitmap; for 33x17 its
		// offset is (561 - 1) * 4 = 2240.
		int last = (expected.getWidth() * expected.getHeight() - 1) * 4;
		for (int c = 0; c < 3; c++)
		{
			// Bytes are masked with 0xFF to compare them unsigned; a channel may differ by up to 6
			// for the JPEG's loss.
			assertTrue("channel " + c, Math.abs((e.get(last + c) & 0xFF) - (a.get(last + c) & 0xFF)) <= 6);
		}
	}

	@Test
	public void compressedBitmapDecompressesToTheSameSize() throws Exception
	{
		// Fails early if the native library did not load, instead of failing inside encodeFile.
		assertTrue(LibJPEGTurbo.LIB_AVAILABLE);
		Bitmap bmp = bitmap(33, 17);
		String file = new File(tmp.getRoot(), "t.jpg").getPath();

		LibJPEGTurbo.encodeFile(bmp, Bitmap.CompressFormat.JPEG, 90, file);
		Bitmap back = LibJPEGTurbo.decodeFile(file);

		// Neither 33 nor 17 is a multiple of the 8-pixel JPEG block, so the decoder must crop the
		// padded blocks back to the stored size.
		assertEquals(33, back.getWidth());
		assertEquals(17, back.getHeight());
		assertSameColour(bmp, back);
	}
}
