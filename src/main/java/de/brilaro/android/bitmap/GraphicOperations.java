/*
 * Runs bitmap operations on IBitmap pixel data through native routines from the Graphics library:
 * scaling, blitting, YUV-to-RGBA conversion and a set of color effects. Each public method locks
 * the source buffer, then the destination buffer, and passes both with the dimensions to one or
 * more native calls. It unlocks them in reverse order in nested finally blocks, so a throwing
 * native call still releases both locks. Slider-style inputs are rescaled to native parameter
 * ranges by transformValue and getGammaValue first, and several effects chain further native calls
 * on the destination buffer in place.
 */
package de.brilaro.android.bitmap;

import android.graphics.Bitmap;

import de.brilaro.core.graphics.Rect;
import de.brilaro.core.log.Log;
import de.brilaro.graphics.BitmapFactoryFactory;
import de.brilaro.graphics.IBitmap;

import java.nio.ByteBuffer;

public class GraphicOperations {

	/**
	 * Set once by the static block. A failed load is logged rather than thrown, so the class still
	 * initializes and the native methods fail only when called.
	 */
	private static final boolean LIB_AVAIL;
	static {
		boolean wwroks;
		try {
			System.loadLibrary("Graphics");
			wwroks = true;
			Log.w(SkiaBitmap.class, "GraphicOperations is ready");
		} catch (Throwable e) {
			wwroks = false;
			e.printStackTrace();
			Log.e(SkiaBitmap.class, e);
			System.err.println("WARNING: GraphicOperations has no native library available, calling will crash");
		}
		LIB_AVAIL = wwroks;
	}

	/**
	 * Create a scaled bitmap, using the bilinearAlgorithm
	 */
	public static WDYBitmapBuffer scale(final WDYBitmapBuffer src, final int nWidth, final int nHeight, final boolean filter, final boolean optimizeForAndroid) {

		WDYBitmapBuffer dst;
		// Picks the destination storage: an ARGB_8888 Android Bitmap, or a native direct buffer of
		// width times height times the source's bytes per pixel (100x50 at 4 bytes gives 20000
		// bytes) that keeps the source color space.
		if (optimizeForAndroid) {
			final Bitmap bmp = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
			dst = WDYBitmapBuffer.createBitmapBuffer(bmp);
		} else {
			final BitmapNative.ManagedByteBuffer bb = new JNINative.DirectBuffer(nWidth * nHeight * src.getBytesPerPixel());
			dst = WDYBitmapBuffer.createBitmapBuffer(nWidth, nHeight, src.getColorSpace(), bb);
		}

		scale(src, dst, filter);
		return dst;
	}

	/**
	 * Resamples src into dst with the native bilinear routine, taking both sizes from the bitmaps
	 * themselves; only the source's pixel size is checked, and dst is passed as is.
	 */
	public static void scale(final IBitmap src, final IBitmap dst, final boolean filter) {

		// only 4 bytes per pixel (8888) is supported
		if (src.getBitsPerPixel() / 8 != 4) {
			throw new RuntimeException("can currently only process 8888 images");
		}
		// Source is locked first and released last; each nested finally releases the lock taken
		// just before its try, even when the native call throws.
		final ByteBuffer bsrc = src.lockData();
		try {

			final ByteBuffer bdst = dst.lockData();
			try {
				m_bilinear_enlarge_8888(bsrc, bdst, src.getWidth(), src.getHeight(), dst.getWidth(), dst.getHeight());
			} finally {
				dst.unlockData(bdst);
			}
		} finally {
			src.unlockData(bsrc);
		}

	}

	/**
	 * The native call receives only the source size, so equal width and height are checked first
	 * to keep both buffers describing the same frame.
	 */
	public static void YUV420P2_To_RGBA8888(final IBitmap src, final IBitmap dst) {

		if (src.getWidth() != dst.getWidth()) {
			throw new IllegalArgumentException("src and dst width needs to be the same: " + src.getWidth() + " vs " + dst.getWidth());
		}
		if (src.getHeight() != dst.getHeight()) {
			throw new IllegalArgumentException("src and dst height needs to be the same: " + src.getHeight() + " vs " + dst.getHeight());
		}

		final ByteBuffer bSrc = src.lockData();
		try {
			final ByteBuffer bDst = dst.lockData();
			try {
				YUV420P2ToRGBA8888(bSrc, bDst, src.getWidth(), src.getHeight());
			} finally {
				dst.unlockData(bDst);
			}
		} finally {
			src.unlockData(bSrc);
		}
	}

	/**
	 * Copies the srcRect region of src into dst at the given offset, passing the rectangle's four
	 * edges unchanged. Unlike the other operations it is synchronized on the class, so concurrent
	 * blits run one at a time.
	 */
	public static synchronized void RGBA8888_blit(final IBitmap src, final Rect srcRect, final IBitmap dst, final int dstXOffset, final int dstYOffset) {

		final ByteBuffer bSrc = src.lockData();
		try {
			final ByteBuffer bDst = dst.lockData();
			try {
				blit8888(bSrc, bDst, src.getWidth(), src.getHeight(), dst.getWidth(), dst.getHeight(), dstXOffset, dstYOffset, srcRect.left, srcRect.top, srcRect.right,
						srcRect.bottom);
			} finally {
				dst.unlockData(bDst);
			}
		} finally {
			src.unlockData(bSrc);
		}

	}

	public static void YUV420P2_To_GrayscaleRGBA8888(final IBitmap src, final IBitmap dst) {

		if (src.getWidth() != dst.getWidth()) {
			throw new IllegalArgumentException("src and dst width needs to be the same: " + src.getWidth() + " vs " + dst.getWidth());
		}
		if (src.getHeight() != dst.getHeight()) {
			throw new IllegalArgumentException("src and dst height needs to be the same: " + src.getHeight() + " vs " + dst.getHeight());
		}

		final ByteBuffer bSrc = src.lockData();
		try {
			final ByteBuffer bDst = dst.lockData();
			try {
				YUV420P2ToGrayscaleRGBA8888(bSrc, bDst, src.getWidth(), src.getHeight());
			} finally {
				dst.unlockData(bDst);
			}
		} finally {
			src.unlockData(bSrc);
		}
	}

	private static void m_bilinear_enlarge_8888(final ByteBuffer src, final ByteBuffer dst, final int wSrc, final int hSrc, final int wDst, final int hDst) {
		bilinearEnlarge8888(src, dst, wSrc, hSrc, wDst, hDst);

	}

	/**
	 * Maps value from 0..totalSeekbar onto 0..totalEffect in float math and truncates toward zero:
	 * totalEffect 256, totalSeekbar 100 and value 33 give 84.48, returned as 84.
	 */
	private static int transformValue(float totalEffect, float totalSeekbar, float value) {
		return (int) (totalEffect * value / totalSeekbar);
	}

	// ############ native methods ################

	private native static void blit8888(final ByteBuffer src, final ByteBuffer dst, final int wSrc, final int hSrc, final int wDst, final int hDst, final int dstXOffset,
			final int dstYOffset, final int srcLeft, final int srcTop, final int srcRight, final int srcBottom);

	private native static void bilinearEnlarge8888(final ByteBuffer src, final ByteBuffer dst, final int wSrc, final int hSrc, final int wDst, final int hDst);

	private native static void YUV420P2ToRGBA8888(final ByteBuffer src, final ByteBuffer dst, final int srcWidth, final int srcHeight);

	private native static void YUV420P2ToGrayscaleRGBA8888(final ByteBuffer src, final ByteBuffer dst, final int srcWidth, final int srcHeight);

	private native static void EffectsGrayscale(final ByteBuffer src, final ByteBuffer dst, final int rWidth, final int rHeight, final double red, final double green, final double blue);

	private native static void EffectsSepia(final ByteBuffer src, final ByteBuffer dst, final int rWidth, final int rHeight, final int depth);

	private native static void EffectsTinyPlanet(final ByteBuffer src, final ByteBuffer dst, final int rWidth, final int rHeight, final float zoom, final float scale);

	private native static void EffectsBrightness(final ByteBuffer src, final ByteBuffer dst, final int rWidth, final int rHeight, final int value);

	private native static void EffectsContrast(final ByteBuffer src, final ByteBuffer dst, final int rWidth, final int rHeight, final float value);

	private native static void EffectsAutoContrast(final ByteBuffer src, final ByteBuffer dst, final int rWidth, final int rHeight, final boolean applyToHSV);

	private native static void EffectsGaussianBlur(final ByteBuffer src, final ByteBuffer dst, final int rWidth, final int rHeight, final int radiusX, final int radiusY);

	private native static void EffectsSnow(final ByteBuffer src, final ByteBuffer dst, final int rWidth, final int rHeight, final int amount);

	private native static void EffectsDecreaseColorDepth(final ByteBuffer src, final ByteBuffer dst, final int rWidth, final int rHeight, final int colorDepth);

	private native static void EffectsGammaCorrection(final ByteBuffer src, final ByteBuffer dst, final int rWidth, final int rHeight, final float gamma);

	private native static void EffectsSharpening(final ByteBuffer src, final ByteBuffer dst, final int rWidth, final int rHeight, final double weight);

	private native static void EffectsEngraving(final ByteBuffer src, final ByteBuffer dst, final int rWidth, final int rHeight, final int depth, final int strength);

	private native static void EffectsSaturation(final ByteBuffer src, final ByteBuffer dst, final int rWidth, final int rHeight, final float value);

	private native static void EffectsHUE(final ByteBuffer src, final ByteBuffer dst, final int rWidth, final int rHeight, final float[] matrix);

	private native static void EffectsBoostUp(final ByteBuffer src, final ByteBuffer dst, final int rWidth, final int rHeight, final int rColor, final int gColor, final int bColor);

	private native static void EffectsVignette(final ByteBuffer src, final ByteBuffer dst, final int rWidth, final int rHeight, final float fStrength);

	private native static void EffectsWhiteBalance(final ByteBuffer src, final ByteBuffer dst, final int rWidth, final int rHeight, int colorR, int colorG, int colorB);

	private native static RGB MeasureWhiteBalance(final ByteBuffer src, final int rWidth, final int rHeight);

	/**
	 * With equalization set, auto contrast then runs on dst in place, using dst as both input and
	 * output with the HSV flag true.
	 */
	public static void EFFECTS_Grayscale(final IBitmap src, final IBitmap dst, final double red, final double green, final double blue, final boolean equalization) {

		final ByteBuffer bSrc = src.lockData();
		try {
			final ByteBuffer bDst = dst.lockData();
			try {
				EffectsGrayscale(bSrc, bDst, src.getWidth(), src.getHeight(), red, green, blue);

				if (equalization) {
					EffectsAutoContrast(bDst, bDst, src.getWidth(), src.getHeight(), true);
				}
			} finally {
				dst.unlockData(bDst);
			}
		} finally {
			src.unlockData(bSrc);
		}

	}

	public static void EFFECTS_Sepia(final IBitmap src, final IBitmap dst, final float depth, final float depthTotal, final float gamma, final float totalGamma, final boolean applyGamma) {

		final ByteBuffer bSrc = src.lockData();
		try {
			final ByteBuffer bDst = dst.lockData();

			// Depth and its total are both multiplied by 100, so only their ratio matters: 0.5 of
			// 1.0 becomes 50 of 100, which maps to 128 on the 0..256 scale.
			final float totalDepth = 100 * depthTotal;
			final float scaledDepth = 100 * depth;

			try {
				final int idepth = transformValue(256, totalDepth, scaledDepth);
				Log.d(GraphicOperations.class, "## EFFECTS_Sepia value:" + idepth);

				EffectsSepia(bSrc, bDst, src.getWidth(), src.getHeight(), idepth);
				if (applyGamma) {
					EffectsGammaCorrection(bDst, bDst, src.getWidth(), src.getHeight(), getGammaValue(gamma));
				}

			} finally {
				dst.unlockData(bDst);
			}
		} finally {
			src.unlockData(bSrc);
		}

	}

	/**
	 * Turns a 0..1 slider position into the native gamma, inverted so a higher position gives a
	 * lower value: 0.5 gives (101 - 50) / 25 = 2.04, 1.0 gives 0.04 and 0.0 gives 4.04.
	 */
	private static float getGammaValue(final float gamma) {
		return (101 - (100 * gamma)) / 25.0f;
	}

	public static void EFFECTS_TuneImage(final IBitmap src, final IBitmap dst, final float brightness, final boolean applyBrightness, final float contrast,
			final boolean applyContrast, final float saturation, final float saturationTotal, final boolean applySaturation, final float gamma, final boolean applyGamma,
			final boolean equalization) {

		// Records whether any native stage wrote dst; if none ran, dst is filled by a plain copy
		// so it still ends up holding the source image.
		boolean hasChange = false;

		final ByteBuffer bSrc = src.lockData();
		try {
			final ByteBuffer bDst = dst.lockData();
			try {

				// Input of the next stage: the first stage that runs reads the original src, and
				// every later one reads and rewrites dst in place, so the stages compose in the
				// order brightness, contrast, saturation, gamma.
				ByteBuffer bSrcAux = bSrc;
				if (applyBrightness) {
					EffectsBrightness(bSrcAux, bDst, src.getWidth(), src.getHeight(), (int) (brightness * 100));
					hasChange = true;
					bSrcAux = bDst;
				}

				// Equalization takes precedence: when set, the contrast value is ignored and auto
				// contrast runs without the HSV flag.
				if (equalization) {
					EffectsAutoContrast(bSrcAux, bDst, src.getWidth(), src.getHeight(), false);
					hasChange = true;
					bSrcAux = bDst;
				} else if (applyContrast) {
					EffectsContrast(bSrcAux, bDst, src.getWidth(), src.getHeight(), contrast);
					hasChange = true;
					bSrcAux = bDst;
				}

				if (applySaturation) {
					// Saturation maps onto 0..200 and is then divided by 100, giving a factor from
					// 0.0 to 2.0: 0.5 of a total of 1.0 gives 100, passed as 1.0f.
					final int isaturation = transformValue(200, 100 * saturationTotal, 100 * saturation);
					EffectsSaturation(bSrcAux, bDst, src.getWidth(), src.getHeight(), ((isaturation) / 100.0f));
					hasChange = true;
					bSrcAux = bDst;
				}

				if (applyGamma) {
					EffectsGammaCorrection(bSrcAux, bDst, src.getWidth(), src.getHeight(), getGammaValue(gamma));
					hasChange = true;
				}

				if (!hasChange) {
					BitmapFactoryFactory.getInstance().getBitmapFactory().copy(src, dst);
				}

			} finally {
				dst.unlockData(bDst);
			}
		} finally {
			src.unlockData(bSrc);
		}
	}

	public static void EFFECTS_BoostUp(final IBitmap src, final IBitmap dst, final float red, final float green, final float blue) {

		final ByteBuffer bSrc = src.lockData();
		try {
			final ByteBuffer bDst = dst.lockData();
			try {
				EffectsBoostUp(bSrc, bDst, src.getWidth(), src.getHeight(), (int) red, (int) green, (int) blue);
			} finally {
				dst.unlockData(bDst);
			}
		} finally {
			src.unlockData(bSrc);
		}
	}

	public static void EFFECTS_Vignette(final IBitmap src, final IBitmap dst, final float strength) {

		final ByteBuffer bSrc = src.lockData();
		try {
			final ByteBuffer bDst = dst.lockData();
			try {
				Log.d(GraphicOperations.class, "## EFFECTS_Vignette value:" + strength);

				EffectsVignette(bSrc, bDst, src.getWidth(), src.getHeight(), strength);
			} finally {
				dst.unlockData(bDst);
			}
		} finally {
			src.unlockData(bSrc);
		}
	}

	/**
	 * The native result is computed while the source is locked, and the finally block unlocks it
	 * before the value reaches the caller.
	 */
	public static RGB EFFECTS_MeasureWhiteBalance(final IBitmap src) {

		final ByteBuffer bSrc = src.lockData();
		try {
			return MeasureWhiteBalance(bSrc, src.getWidth(), src.getHeight());
		} finally {
			src.unlockData(bSrc);
		}
	}

	/**
	 * Applies the channel values in rgb, such as a result of EFFECTS_MeasureWhiteBalance, while
	 * writing src into dst.
	 */
	public static void EFFECTS_WhiteBalance(final IBitmap src, final IBitmap dst, final RGB rgb) {

		final ByteBuffer bSrc = src.lockData();
		try {
			final ByteBuffer bDst = dst.lockData();
			try {
				EffectsWhiteBalance(bSrc, bDst, src.getWidth(), src.getHeight(), rgb.r, rgb.g, rgb.b);
			} finally {
				dst.unlockData(bDst);
			}
		} finally {
			src.unlockData(bSrc);
		}
	}

	public static void EFFECTS_HUE(final IBitmap src, final IBitmap dst, final float hue, final float hue_total) {

		final ByteBuffer bSrc = src.lockData();
		try {
			final ByteBuffer bDst = dst.lockData();
			try {
				// Hue and its total are scaled by 100 and truncated before being mapped onto
				// 0..360 degrees, so 0.25 of 1.0 gives 25 of 100 and a shift of 90. The shift goes
				// into a color matrix built from identity, whose float array is handed to native
				// code.
				int totalHue = (int) (100 * hue_total);
				int scaledHue = (int) (100 * hue);
				float hueShift = transformValue(360, totalHue, scaledHue);
				Log.d(GraphicOperations.class, "## EFFECTS_HUE value:" + hueShift);

				final ColorSpaceMatrix matrix = new ColorSpaceMatrix();
				matrix.identity();
				matrix.setHue(hueShift);
				EffectsHUE(bSrc, bDst, src.getWidth(), src.getHeight(), matrix.getMatrix());
			} finally {
				dst.unlockData(bDst);
			}
		} finally {
			src.unlockData(bSrc);
		}
	}

}
