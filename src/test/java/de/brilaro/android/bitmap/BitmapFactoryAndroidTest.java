/*
 * Checks on the Android host that BitmapFactoryFactory hands out a BitmapFactoryAndroid, and that
 * this factory decodes and measures images written by TestImages; the last test allocates a
 * SkiaBitmap directly and reads back its config.
 */
package de.brilaro.android.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import de.brilaro.core.graphics.Dimension;
import de.brilaro.core.graphics.ScaleOptions;
import de.brilaro.graphics.BitmapFactoryFactory;
import de.brilaro.graphics.IBitmap;
import de.brilaro.graphics.IBitmapFactory;
import de.brilaro.test.AndroidHostTest;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BitmapFactoryAndroidTest extends AndroidHostTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void androidGetsThePureJavaFactory()
	{
		assertTrue(BitmapFactoryFactory.getFactory() instanceof BitmapFactoryAndroid);
	}

	@Test
	public void decodeScalesExactlyPastTheSampleSize() throws Exception
	{
		IBitmapFactory factory = BitmapFactoryFactory.getFactory();
		String big = TestImages.write(tmp.newFile("b.png"), 400, 200, Bitmap.CompressFormat.PNG, 0).getAbsolutePath();

		// A 400x200 image scaled on its long edge to 50 keeps its 2:1 ratio, so 400 becomes 50 and
		// 200 becomes 25; the plain decode afterwards shows the same file still decodes at its
		// full width of 400.
		IBitmap scaled = factory.decode(big, new ScaleOptions(ScaleOptions.SCALE_LONG_EDGE, 50, 50), IBitmap.DS_PLATFORM_IMAGE, true);
		assertEquals(50, scaled.getWidth());
		assertEquals(25, scaled.getHeight());
		assertEquals(400, factory.decode(big, IBitmap.DS_PLATFORM_IMAGE).getWidth());
	}

	@Test
	public void decodeBitmapSizeTurnsOnlyWhenAsked() throws Exception
	{
		File f = TestImages.write(tmp.newFile("r.jpg"), 80, 40, Bitmap.CompressFormat.JPEG, 6);
		IBitmapFactory factory = BitmapFactoryFactory.getFactory();

		// With true the size comes back turned, 40 wide by 80 high; with false it is the stored 80
		// by 40.
		assertEquals(new Dimension(40, 80), factory.decodeBitmapSize(f.getAbsolutePath(), true));
		assertEquals(new Dimension(80, 40), factory.decodeBitmapSize(f.getAbsolutePath(), false));
	}

	@Test
	public void skiaAllocatesTheAskedConfig()
	{
		assertEquals(Bitmap.Config.RGB_565, SkiaBitmap.allocate(4, 2, Bitmap.Config.RGB_565).getConfig());
	}
}
