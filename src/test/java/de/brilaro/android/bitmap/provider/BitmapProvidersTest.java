/*
 * Host tests of the thumbnail providers on an 80x40 PNG and an EXIF-rotated 80x40 JPEG. Each test
 * builds a provider with the wanted sizes and calls getBitmap with the default pool or null. It
 * then checks the result's size, and a corner pixel for the debug provider.
 */
package de.brilaro.android.bitmap.provider;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import de.brilaro.android.bitmap.BitmapPoolFactory;
import de.brilaro.android.bitmap.TestImages;
import de.brilaro.test.AndroidHostTest;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The thumbnail providers make bitmaps of the asked size from 80x40 files.
 */
public class BitmapProvidersTest extends AndroidHostTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A fresh 80x40 blue PNG in the temporary folder. The name is fixed, so calling this twice in
	 * one test makes tmp.newFile fail.
	 */
	private File png() throws Exception
	{
		return TestImages.write(tmp.newFile("a.png"), 80, 40, Bitmap.CompressFormat.PNG, 0);
	}

	@Test
	public void quadraticMakesASquareOfTheTotalSize() throws Exception
	{
		// The 2:1 source still comes out as a full 50x50 square.
		Bitmap res = new BP_Quadratic(50, 5).getBitmap(BitmapPoolFactory.getDefaultPool(), png());

		assertEquals(50, res.getWidth());
		assertEquals(50, res.getHeight());
	}

	@Test
	public void rectCenterInsideTurnsAnExifRotatedJpegUpright() throws Exception
	{
		File jpeg = TestImages.write(tmp.newFile("r.jpg"), 80, 40, Bitmap.CompressFormat.JPEG, 6);

		// The upright 40x80 is scaled by min(60 / 40, 100 / 80) = 1.25, giving 50x100.
		Bitmap res = new BP_RectCenterInside(60, 100, 0).getBitmap(BitmapPoolFactory.getDefaultPool(), jpeg);

		// upright 40x80 fit into 60x100
		assertEquals(50, res.getWidth());
		assertEquals(100, res.getHeight());
	}

	@Test
	public void polaroidAndRotatedRectLeaveRoomForTheirTilt() throws Exception
	{
		File f = png();

		// null is passed as the pool here.
		Bitmap polaroid = new BP_QuadraticPolaroid(100, 5, 3).getBitmap(null, f);
		Bitmap rotated = new BP_RotatedRectInside(100, 80).getBitmap(null, f);

		assertEquals(100, polaroid.getWidth());
		assertEquals(100, polaroid.getHeight());
		// long edge 100 - 36 = 64, so 64x32, plus 36 room
		assertEquals(100, rotated.getWidth());
		// Height 32 + 36 = 68 and width 64 + 36 = 100.
		assertEquals(68, rotated.getHeight());
	}

	@Test
	public void debugDrawsAFramedPlaceholder() throws Exception
	{
		Bitmap res = new BP_Debug(30, 20, Bitmap.Config.ARGB_8888).getBitmap(null, png());

		assertEquals(30, res.getWidth());
		assertEquals(20, res.getHeight());
		// The top-left pixel belongs to the green frame.
		assertEquals(Color.GREEN, res.getPixel(0, 0));
	}
}
