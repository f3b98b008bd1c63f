/*
 * Host tests that run each registered effect alone through a FilterStack on a small one-colour
 * bitmap and read back one pixel. settings builds default settings from a filter's template and
 * sets float properties by name. run filters the bitmap in place and returns it, and rgba reads
 * its four channel bytes as unsigned values.
 */
package de.brilaro.android.bitmap.effects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.brilaro.android.bitmap.WDYBitmapBuffer;
import de.brilaro.imageeffects.DefaultSettings;
import de.brilaro.imageeffects.FilterSettings;
import de.brilaro.imageeffects.FilterStack;
import de.brilaro.imageeffects.ImageFilterFactory;
import de.brilaro.imageeffects.SettableFilterProperty;
import de.brilaro.test.AndroidHostTest;

import java.util.Collections;

import org.junit.Test;

/**
 * Each filter that Effects registers, run by a FilterStack on an RGBA bitmap through the native
 * effects of GraphicOperations.
 */
public class EffectsTest extends AndroidHostTest
{
	private static FilterSettings settings(String id, Object... nameValue)
	{
		// Registration happens in every call, so each test can build its settings whatever order
		// the tests run in.
		Effects.registerAll();
		FilterSettings s = DefaultSettings.fromTemplate(ImageFilterFactory.createFilter(id));
		// nameValue alternates names and Float values. An odd length throws
		// ArrayIndexOutOfBoundsException, and a value that is not a Float, such as an int literal
		// without the f suffix, throws ClassCastException.
		for (int i = 0; i < nameValue.length; i += 2)
		{
			((SettableFilterProperty) s.get((String) nameValue[i])).setAsFloat((Float) nameValue[i + 1]);
		}
		return s;
	}

	/** A w x h bitmap of one opaque colour. */
	private static WDYBitmapBuffer bitmap(int w, int h, int r, int g, int b)
	{
		WDYBitmapBuffer bmp = WDYBitmapBuffer.createBitmapBuffer(w, h, WDYBitmapBuffer.CS_PRE_RGBA_8888);
		for (int i = 0; i < w * h; i++)
		{
			// Alpha is 255, so the premultiplied colours equal the plain ones.
			bmp.getPixels().put(i * 4, (byte) r).put(i * 4 + 1, (byte) g).put(i * 4 + 2, (byte) b).put(i * 4 + 3, (byte) 255);
		}
		return bmp;
	}

	private static int[] rgba(WDYBitmapBuffer bmp, int x, int y)
	{
		int[] p = new int[4];
		for (int c = 0; c < 4; c++)
		{
			// & 0xFF turns the signed byte into 0..255.
			p[c] = bmp.getPixels().get((y * bmp.getWidth() + x) * 4 + c) & 0xFF;
		}
		return p;
	}

	private static WDYBitmapBuffer run(FilterSettings s, WDYBitmapBuffer bmp)
	{
		FilterStack stack = new FilterStack();
		// The stack writes into bmp itself; run returns that same buffer for the tests to read.
		stack.run(Collections.singletonList(s), bmp);
		// The stack is destroyed after every run.
		stack.destroy();
		return bmp;
	}

	@Test
	public void grayscaleGivesTheWeightedSumInEveryChannel()
	{
		// The weighted sum is 59.8 + 58.7 + 5.7 = 124.2, kept as 124 in red, green and blue; alpha
		// stays 255.
		WDYBitmapBuffer bmp = run(settings(Grayscale.ID), bitmap(3, 2, 200, 100, 50));
		// 0.299 * 200 + 0.587 * 100 + 0.114 * 50
		assertArrayEquals(new int[] { 124, 124, 124, 255 }, rgba(bmp, 2, 1));
	}

	@Test
	public void sepiaTintsGreyBrown()
	{
		// the default depth 0.31 of 256 is 79: red gains 118, green 47, blue 9
		assertArrayEquals(new int[] { 218, 147, 109, 255 }, rgba(run(settings(Sepia.ID), bitmap(2, 2, 100, 100, 100)), 1, 1));
	}

	@Test
	public void hueTurnsRedTowardsCyan()
	{
		// With weightHue 0.5, pure red 200 ends with no red and equal green and blue of 85, a
		// cyan.
		int[] p = rgba(run(settings(Hue.ID, "weightHue", 0.5f), bitmap(2, 2, 200, 0, 0)), 0, 0);
		assertEquals(0, p[0]);
		assertEquals(85, p[1]);
		assertEquals(85, p[2]);
	}

	@Test
	public void vignetteDarkensTheCorners()
	{
		WDYBitmapBuffer bmp = run(settings(Vignette.ID), bitmap(5, 5, 200, 200, 200));
		assertArrayEquals(new int[] { 200, 200, 200, 255 }, rgba(bmp, 2, 2));
		// strength 0.3 at distance 1
		assertArrayEquals(new int[] { 140, 140, 140, 255 }, rgba(bmp, 4, 0));
		// (2, 0) is the middle of the top edge, nearer the centre than the corner. Its red
		// therefore lies strictly between the corner's 140 (200 * 0.7) and the untouched 200.
		assertTrue(rgba(bmp, 2, 0)[0] < 200 && rgba(bmp, 2, 0)[0] > 140);
	}

	@Test
	public void boostUpScalesEachChannelByItsWeight()
	{
		// Each weight is a factor over 255: red 100 * 255 / 255 = 100, green 100 * 51 / 255 = 20,
		// blue 0.
		FilterSettings s = settings(BoostUp.ID, "weightRed", 255f, "weightGreen", 51f, "weightBlue", 0f);
		assertArrayEquals(new int[] { 100, 20, 0, 255 }, rgba(run(s, bitmap(2, 2, 100, 100, 100)), 1, 0));
	}

	@Test
	public void tuneImageBrightensThenDesaturates()
	{
		// With saturation 0, the brightened pixel becomes its grey: 0.299 * 120 + 0.587 * 140 +
		// 0.114 * 160 = 136.3, stored as 136.
		FilterSettings s = settings(TuneImage.ID, "brightness", 0.2f, "saturation", 0f);
		// +20 each, then the luminance of 120, 140, 160
		assertArrayEquals(new int[] { 136, 136, 136, 255 }, rgba(run(s, bitmap(2, 2, 100, 120, 140)), 0, 1));
	}

	@Test
	public void whiteBalanceMeasuresTheCastOnceAndRemovesIt()
	{
		FilterSettings s = settings(WhiteBalance.ID);
		// 133 is the mean of 100, 120 and 180; every channel is moved to that grey.
		int[] p = rgba(run(s, bitmap(3, 3, 100, 120, 180)), 1, 1);

		assertTrue(Math.abs(p[0] - 133) <= 1 && Math.abs(p[1] - 133) <= 1 && Math.abs(p[2] - 133) <= 1);
		// the measured colour of white is kept for the next runs
		assertFalse(s.get("auto").getAsBoolean());
		// The stored weights equal 255 times each channel over that mean, rounded. Red is 255 *
		// 100 / 133.3 = 191 and blue is 255 * 180 / 133.3 = 344.
		assertEquals(191, s.get("weightRed").getAsFloat(), 0);
		assertEquals(344, s.get("weightBlue").getAsFloat(), 0);
	}
}
