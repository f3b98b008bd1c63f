/*
 * Runs the pure Java effects and the factory's scaling on 5x5 opaque grey bitmaps, reading single
 * pixels back to check weighting and edge handling.
 */
package de.brilaro.graphics.base;

import static org.junit.Assert.assertEquals;

import de.brilaro.graphics.IBitmap;
import de.brilaro.graphics.internal.DefaultBitmapFactoryImpl;

import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * The pure Java effects on 5x5 RGBA bitmaps.
 */
public class EffectsTest
{
	private final DefaultBitmapFactoryImpl factory = new DefaultBitmapFactoryImpl();

	/**
	 * Opaque grey of the given level, with a white dot in the middle if asked.
	 */
	private IBitmap image(int level, boolean dot)
	{
		IBitmap bmp = factory.create(5, 5, IBitmap.CS_RGBA_8888, IBitmap.DS_VM_BUFFER);
		ByteBuffer b = bmp.lockData();
		for (int i = 0; i < 25; i++)
		{
			int v = dot && i == 12 ? 255 : level;
			// Pixel 12 is the centre, (2, 2).
			b.putInt(i * 4, v << 24 | v << 16 | v << 8 | 0xFF);
		}
		return bmp;
	}

	/**
	 * Red channel at x, y.
	 */
	private static int red(IBitmap bmp, int x, int y)
	{
		// (y * 5 + x) * 4 is the pixel's first byte, which the test reads as red; for (2, 1) that
		// is byte 28.
		return bmp.lockData().get((y * 5 + x) * 4) & 0xFF;
	}

	@Test
	public void convolutionEffectsWeighTheNeighbours()
	{
		IBitmap dst = image(0, false);

		Effects.GaussianBlur(image(0, true), dst, 0, 0);
		// The expected values match a 3x3 kernel of 1 2 1, 2 4 2, 1 2 1 over 16: 255 * 4 / 16 = 63
		// at the dot, 31 beside it, 15 on the diagonal.
		assertEquals(255 * 4 / 16, red(dst, 2, 2));
		assertEquals(255 * 2 / 16, red(dst, 2, 1));
		assertEquals(255 / 16, red(dst, 1, 1));
		assertEquals(0xFF, dst.lockData().get(2 * 4 + 3) & 0xFF);

		Effects.Sharpening(image(0, true), dst, 9);
		// The dot stays at 255 and its neighbour at 0, and a flat grey comes out as it went in.
		assertEquals(255, red(dst, 2, 2));
		assertEquals(0, red(dst, 2, 1));
		Effects.Sharpening(image(100, false), dst, 9);
		assertEquals(100, red(dst, 2, 2));

		Effects.Engraving(image(100, false), dst, 1, 128);
		// A flat image has no differences, so the inner pixels take the offset 128.
		assertEquals(128, red(dst, 2, 2));
		// the outer pixels lack neighbours and are copied
		assertEquals(100, red(dst, 0, 0));
	}

	@Test
	public void scalingBlendsNeighbouringRows()
	{
		// twice the height: row 3 lies halfway between source rows 1 and 2
		IBitmap dst = factory.scale(image(0, true), 5, 10, true, IBitmap.DS_VM_BUFFER);

		// 255 in source row 2 and 0 in row 1 average to 255 / 2 = 127.
		assertEquals(255 / 2, red(dst, 2, 3));
	}

	@Test
	public void fillColorWritesTheColourAsRgba()
	{
		IBitmap bmp = image(0, false);

		Effects.fillColor(bmp, 0x80FF2010);

		// The last pixel holds 0x80FF2010 with its first byte moved to the end: 0xFF201080.
		assertEquals(0xFF201080, bmp.lockData().getInt(24 * 4));
	}
}
