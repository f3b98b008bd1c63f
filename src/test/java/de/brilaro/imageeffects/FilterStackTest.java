/*
 * Registers the grayscale filter, changes its default weights to red only, and runs it together
 * with an unknown filter through a FilterStack over a small RGBA bitmap filled with one colour.
 */
package de.brilaro.imageeffects;

import static org.junit.Assert.assertEquals;

import de.brilaro.android.bitmap.WDYBitmapBuffer;
import de.brilaro.imageeffects.filters.EffectGrayscale;
import de.brilaro.test.AndroidHostTest;

import java.util.Arrays;

import org.junit.Test;

public class FilterStackTest extends AndroidHostTest
{
	@Test
	public void stackRunsTheRegisteredFilterWithChangedSettingsOnTheBitmap()
	{
		ImageFilterFactory.register(EffectGrayscale.class);
		FilterSettings gray = DefaultSettings.fromTemplate(ImageFilterFactory.createFilter("GrayScale"));
		// The settings start with the template's default weights.
		assertEquals(0.587, gray.get("weightGreen").getAsDouble(), 0);
		((SettableFilterProperty) gray.get("weightRed")).setAsDouble(1);
		((SettableFilterProperty) gray.get("weightGreen")).setAsDouble(0);
		((SettableFilterProperty) gray.get("weightBlue")).setAsDouble(0);
		// RGBA pixels in a buffer of its own
		WDYBitmapBuffer bmp = WDYBitmapBuffer.createBitmapBuffer(4, 4, WDYBitmapBuffer.CS_PRE_RGBA_8888);
		for (int i = 0; i < 16; i++)
		{
			bmp.getPixels().putInt(i * 4, 0xC86432FF);
		}

		FilterStack stack = new FilterStack();
		// an unknown filter id is skipped
		stack.run(Arrays.asList(DefaultSettings.emptySettings("unknown"), gray), bmp);
		stack.destroy();

		// With a red weight of 1, every colour channel takes the red 0xC8 of 0xC86432FF, and alpha
		// stays 0xFF.
		assertEquals(0xC8C8C8FF, bmp.getPixels().getInt(9 * 4));
	}
}
