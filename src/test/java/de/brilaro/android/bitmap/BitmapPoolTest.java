/*
 * Host test of the bitmap pool's borrow and return cycle. The pool keeps returned bitmaps by
 * width, height and config, and hands the same instance out again with its pixels cleared. When
 * destroyed, it recycles what it still holds.
 */
package de.brilaro.android.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import de.brilaro.test.AndroidHostTest;

import org.junit.Test;

public class BitmapPoolTest extends AndroidHostTest
{
	/**
	 * The config the pooled bitmap is borrowed and counted under.
	 */
	private static final Bitmap.Config C = Bitmap.Config.ARGB_8888;

	@Test
	public void poolTakesBackBitmapsAndHandsThemOutCleared()
	{
		BitmapPool pool = BitmapPoolFactory.createPool();
		Bitmap b = pool.borrowBitmap(10, 8, C);
		assertTrue(b.isMutable());
		b.eraseColor(Color.RED);

		// Returning the same bitmap twice, and then null, still leaves exactly one pooled bitmap
		// for 10x8.
		pool.returnBitmap(b);
		pool.returnBitmap(b);
		pool.returnBitmap(null);
		assertEquals(1, pool.countBitmaps(10, 8, C));
		// The count is keyed by orientation too: 8x10 finds none.
		assertEquals(0, pool.countBitmaps(8, 10, C));

		// A request with another config does not take the pooled ARGB_8888 bitmap.
		assertNotSame(b, pool.borrowBitmap(10, 8, Bitmap.Config.RGB_565));
		Bitmap again = pool.borrowBitmap(10, 8, C);
		assertSame(b, again);
		// The red fill was erased before the bitmap was handed out again, so the pixel is 0.
		assertEquals(0, again.getPixel(3, 3));
		assertEquals(0, pool.countBitmaps(10, 8, C));

		pool.returnBitmap(again);
		// Destroying the pool recycles the bitmap it still held and leaves it empty.
		pool.destroy();
		assertTrue(again.isRecycled());
		assertEquals(0, pool.countBitmaps(10, 8, C));
	}
}
