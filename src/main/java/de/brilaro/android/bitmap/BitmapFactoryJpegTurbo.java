package de.brilaro.android.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.brilaro.gplus.ImageFileFormat;
import de.brilaro.graphics.IBitmap;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The bitmap factory of ARMv7: JPEG files are decoded by libjpeg-turbo ({@link LibJPEGTurbo})
 * when its library is loaded; everything else, and everything without the library, goes the pure
 * Java way of {@link BitmapFactoryAndroid}.
 */
public class BitmapFactoryJpegTurbo extends BitmapFactoryAndroid {

	@Override
	protected Bitmap decodeBitmap(String file, BitmapFactory.Options opts) throws IOException {
		if (ImageFileFormat.JFIF.hasMagicBytes(file) && LibJPEGTurbo.LIB_AVAILABLE) {
			return LibJPEGTurbo.decodeFile(file);
		}
		return super.decodeBitmap(file, opts);
	}

	/**
	 * Hands over the android bitmap of the given bitmap, which the caller owns from then on: a
	 * bitmap-backed buffer gives its own bitmap, any other one a copy, and is destroyed.
	 */
	public static Bitmap convert(IBitmap bmp) {
		if (bmp instanceof WDYBitmapBuffer) {
			return WDYBitmapBuffer.createAndroidBitmap((WDYBitmapBuffer) bmp, true);
		}
		final Bitmap res = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
		final ByteBuffer data = bmp.lockData();
		try {
			final ByteBuffer d = data.duplicate();
			d.clear();
			res.copyPixelsFromBuffer(d);
		} finally {
			bmp.unlockData(data);
		}
		bmp.destroy();
		return res;
	}
}
