/*
 * Host tests of the RGBA8888 pixel operations on WDYBitmapBuffer. Sources are filled so that each
 * pixel differs from the others, and pixel reads the packed int at a pixel's byte offset. A test
 * can therefore check that a pixel was copied to the right place or left at 0. The blit tests
 * cover a plain copy and one clipped by the destination edges; the scale test checks interpolated
 * values.
 */
package de.brilaro.android.bitmap;

import static org.junit.Assert.assertEquals;

import de.brilaro.core.graphics.Rect;
import de.brilaro.test.AndroidHostTest;

import org.junit.Test;

public class GraphicOperationsTest extends AndroidHostTest
{
	/** A w x h RGBA bitmap whose pixel i holds the bytes i, i + 1, i + 2, 255. */
	private static WDYBitmapBuffer numbered(int w, int h)
	{
		WDYBitmapBuffer bmp = WDYBitmapBuffer.createBitmapBuffer(w, h, WDYBitmapBuffer.CS_PRE_RGBA_8888);
		// Every packed value has 0xFF in its low byte, so no source pixel is 0 and a copied pixel
		// can be told from an untouched destination pixel.
		for (int i = 0; i < w * h; i++)
		{
			bmp.getPixels().putInt(i * 4, (i << 24) | ((i + 1) << 16) | ((i + 2) << 8) | 0xFF);
		}
		return bmp;
	}

	private static int pixel(WDYBitmapBuffer bmp, int x, int y)
	{
		// Pixels are stored row by row at 4 bytes each: in a 4-wide buffer, (1, 1) starts at byte
		// (1 * 4 + 1) * 4 = 20.
		return bmp.getPixels().getInt((y * bmp.getWidth() + x) * 4);
	}

	@Test
	public void blitCopiesTheRectangleToTheOffset()
	{
		WDYBitmapBuffer src = numbered(4, 4);
		WDYBitmapBuffer dst = WDYBitmapBuffer.createBitmapBuffer(6, 6, WDYBitmapBuffer.CS_PRE_RGBA_8888);

		// Rect(1, 1, 3, 3) spans columns and rows 1 and 2 only. If the edges at 3 were included,
		// dst (4, 4) would hold src (3, 3) instead of 0.
		GraphicOperations.RGBA8888_blit(src, new Rect(1, 1, 3, 3), dst, 2, 3);

		assertEquals(pixel(src, 1, 1), pixel(dst, 2, 3));
		assertEquals(pixel(src, 2, 2), pixel(dst, 3, 4));
		assertEquals(0, pixel(dst, 4, 4));
		// dst (1, 3) lies left of the offset x of 2, so nothing is written there.
		assertEquals(0, pixel(dst, 1, 3));
	}

	@Test
	public void blitLeavesOutWhatFallsOutsideTheDestination()
	{
		WDYBitmapBuffer src = numbered(4, 4);
		WDYBitmapBuffer dst = WDYBitmapBuffer.createBitmapBuffer(6, 6, WDYBitmapBuffer.CS_PRE_RGBA_8888);

		// With offset (4, -2), source rows 0 and 1 land above the destination, and columns 2 and 3
		// land at x 6 and 7, past its width of 6. Only the block of columns 0 to 1 and rows 2 to 3
		// arrives, at dst columns 4 to 5, rows 0 to 1.
		GraphicOperations.RGBA8888_blit(src, new Rect(0, 0, 4, 4), dst, 4, -2);

		assertEquals(pixel(src, 0, 2), pixel(dst, 4, 0));
		assertEquals(pixel(src, 1, 3), pixel(dst, 5, 1));
		// dst (4, 2) would take src (0, 4), which does not exist, so it stays 0.
		assertEquals(0, pixel(dst, 4, 2));
	}

	@Test
	public void scaleInterpolatesBetweenThePixelCentres()
	{
		WDYBitmapBuffer src = WDYBitmapBuffer.createBitmapBuffer(2, 1, WDYBitmapBuffer.CS_PRE_RGBA_8888);
		// A 2x1 source: black on the left, grey 200 (0xC8) on the right, both opaque.
		src.getPixels().putInt(0, 0x000000FF).putInt(4, 0xC8C8C8FF);

		WDYBitmapBuffer dst = GraphicOperations.scale(src, 4, 2, true, false);

		assertEquals(4, dst.getWidth());
		assertEquals(0x000000FF, pixel(dst, 0, 1));
		// The expected values follow from sampling at pixel centres. dst x maps to (x + 0.5) * 2 /
		// 4 - 0.5 in the source, clamped to 0..1. x = 1 gives 0.25, so 0.25 * 200 = 50 = 0x32; x =
		// 2 gives 0.75, so 150 = 0x96. x = 0 and x = 3 clamp to the end pixels.
		assertEquals(0x323232FF, pixel(dst, 1, 1));
		assertEquals(0x969696FF, pixel(dst, 2, 0));
		assertEquals(0xC8C8C8FF, pixel(dst, 3, 0));
	}
}
