package de.brilaro.android.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import de.brilaro.core.graphics.Dimension;
import de.brilaro.core.graphics.Rect;
import de.brilaro.core.graphics.ScaleOptions;
import de.brilaro.gplus.ImageFileFormat;
import de.brilaro.gplus.ImageFlip;
import de.brilaro.gplus.ImageOrientation;
import de.brilaro.gplus.MetaTags;
import de.brilaro.graphics.IBitmap;
import de.brilaro.graphics.internal.DefaultBitmapFactoryImpl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * The {@link de.brilaro.graphics.IBitmapFactory} of Android in pure Java on android.graphics. It
 * decodes files scaled as asked (the nearest power of two while decoding, then exactly) and turned
 * upright by their EXIF orientation. Decoded and created bitmaps are {@link WDYBitmapBuffer}s on
 * android bitmaps (ARGB_8888, colorspace CS_PRE_RGBA_8888).
 */
public class BitmapFactoryAndroid extends DefaultBitmapFactoryImpl {

	@Override
	public IBitmap create(int width, int height, int colorspace, int dataSource) {
		if (dataSource == IBitmap.DS_PLATFORM_IMAGE
				&& (colorspace == IBitmap.CS_PRE_RGBA_8888 || colorspace == IBitmap.CS_RGBA_8888)) {
			return WDYBitmapBuffer.createBitmapBuffer(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
		}
		return WDYBitmapBuffer.createBitmapBuffer(width, height, colorspace, dataSource == IBitmap.DS_NATIVE_HEAP);
	}

	@Override
	public IBitmap decode(String file, int dataSource) throws IOException {
		return decode(file, ScaleOptions.none(), dataSource, false);
	}

	/**
	 * The dataSource is 1 (DS_PLATFORM_IMAGE) for all callers; the size follows the scale options
	 * on the upright image when autoRotate is set.
	 */
	@Override
	public IBitmap decode(String file, ScaleOptions scale, int dataSource, boolean autoRotate) throws IOException {
		final BitmapFactory.Options bounds = decodeBounds(file);
		final ImageOrientation orientation = autoRotate ? readOrientation(file) : ImageOrientation.TopLeftSide;
		final boolean turned = orientation.getDegree() % 180 != 0;
		final int w = bounds.outWidth;
		final int h = bounds.outHeight;

		final Dimension target = new Dimension(turned ? h : w, turned ? w : h).scale(scale);
		// the target in the orientation of the stored pixels
		final int tw = Math.max(1, turned ? target.getHeight() : target.getWidth());
		final int th = Math.max(1, turned ? target.getWidth() : target.getHeight());

		final BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opts.inMutable = true;
		opts.inScaled = false;
		opts.inSampleSize = 1;
		while (w / (opts.inSampleSize * 2) >= tw && h / (opts.inSampleSize * 2) >= th) {
			opts.inSampleSize *= 2;
		}
		final Bitmap decoded = decodeBitmap(file, opts);
		if (decoded == null) {
			throw new ExceptionBitmapDecode("cannot decode image " + file, file);
		}

		Bitmap result = decoded;
		if (decoded.getWidth() != tw || decoded.getHeight() != th || orientation != ImageOrientation.TopLeftSide
				|| !decoded.isMutable() || decoded.getConfig() != Bitmap.Config.ARGB_8888) {
			result = Bitmap.createBitmap(turned ? th : tw, turned ? tw : th, Bitmap.Config.ARGB_8888);
			final Matrix m = new Matrix();
			m.postTranslate(-decoded.getWidth() / 2f, -decoded.getHeight() / 2f);
			m.postScale(tw / (float) decoded.getWidth(), th / (float) decoded.getHeight());
			// first turned, then flipped, as ImageOrientation describes it
			m.postRotate(orientation.getDegree());
			if (orientation.getFlipping() == ImageFlip.Horizontal) {
				m.postScale(-1, 1);
			} else if (orientation.getFlipping() == ImageFlip.Vertical) {
				m.postScale(1, -1);
			}
			m.postTranslate(result.getWidth() / 2f, result.getHeight() / 2f);
			new Canvas(result).drawBitmap(decoded, m, new Paint(Paint.FILTER_BITMAP_FLAG));
			decoded.recycle();
		}
		return WDYBitmapBuffer.createBitmapBuffer(result);
	}

	/**
	 * Decodes the whole file; the JPEG factory overrides it.
	 */
	protected Bitmap decodeBitmap(String file, BitmapFactory.Options opts) throws IOException {
		return BitmapFactory.decodeFile(file, opts);
	}

	@Override
	public IBitmap decode(byte[] buffer, int offset, int length) {
		final BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opts.inMutable = true;
		final Bitmap bmp = BitmapFactory.decodeByteArray(buffer, offset, length, opts);
		return bmp == null ? null : WDYBitmapBuffer.createBitmapBuffer(bmp);
	}

	/**
	 * With rotate set, the size is the one of the upright image.
	 */
	@Override
	public Dimension decodeBitmapSize(String file, boolean rotate) throws IOException {
		final BitmapFactory.Options bounds = decodeBounds(file);
		if (rotate && readOrientation(file).getDegree() % 180 != 0) {
			return new Dimension(bounds.outHeight, bounds.outWidth);
		}
		return new Dimension(bounds.outWidth, bounds.outHeight);
	}

	@Override
	public Map<String, String> readExifAttributes(String file) throws IOException {
		return MetaTags.loadFromFile(file).getEntries();
	}

	@Override
	public IBitmap copy(IBitmap src) {
		final IBitmap dst = create(src.getWidth(), src.getHeight(), src.getColorSpace(), src.getDataSource());
		copy(src, dst);
		return dst;
	}

	/**
	 * Copies the whole pixel buffer; size and colorspace must match.
	 */
	@Override
	public void copy(IBitmap src, IBitmap dst) {
		if (src.getColorSpace() != dst.getColorSpace() || src.getWidth() != dst.getWidth()
				|| src.getHeight() != dst.getHeight()) {
			throw new IllegalArgumentException("source and destination must be of same format");
		}
		final ByteBuffer s = src.lockData();
		try {
			final ByteBuffer d = dst.lockData();
			try {
				// duplicates, so the positions of the locked buffers are left alone
				final ByteBuffer sd = s.duplicate();
				sd.clear();
				final ByteBuffer dd = d.duplicate();
				dd.clear();
				dd.put(sd);
			} finally {
				dst.unlockData(d);
			}
		} finally {
			src.unlockData(s);
		}
	}

	/**
	 * Copies the pixels of srcRect in src to (x, y) in dst, row by row; both must have the same
	 * bytes per pixel.
	 */
	@Override
	public void blit(IBitmap src, Rect srcRect, IBitmap dst, int x, int y) {
		final int bpp = src.getBitsPerPixel() / 8;
		if (bpp != dst.getBitsPerPixel() / 8) {
			throw new IllegalArgumentException("source and destination differ in their pixel size");
		}
		final byte[] row = new byte[(srcRect.right - srcRect.left) * bpp];
		final ByteBuffer s = src.lockData();
		try {
			final ByteBuffer d = dst.lockData();
			try {
				final ByteBuffer sd = s.duplicate();
				final ByteBuffer dd = d.duplicate();
				for (int r = srcRect.top; r < srcRect.bottom; r++) {
					sd.position(r * src.getRowBytes() + srcRect.left * bpp);
					sd.get(row);
					dd.position((y + r - srcRect.top) * dst.getRowBytes() + x * bpp);
					dd.put(row);
				}
			} finally {
				dst.unlockData(d);
			}
		} finally {
			src.unlockData(s);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <PlatformImage> PlatformImage createPlatformBitmap(IBitmap bitmap, Class<PlatformImage> platformClass) {
		if (platformClass != Bitmap.class || !(bitmap instanceof WDYBitmapBuffer)) {
			throw new IllegalArgumentException("only android bitmaps of WDYBitmapBuffers are supported");
		}
		return (PlatformImage) WDYBitmapBuffer.createAndroidBitmap((WDYBitmapBuffer) bitmap);
	}

	private static BitmapFactory.Options decodeBounds(String file) throws IOException {
		final BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			throw new ExceptionBitmapDecode("cannot decode image size " + file, file);
		}
		return bounds;
	}

	/**
	 * Only JPEG files carry the EXIF orientation read here; others are upright.
	 */
	private static ImageOrientation readOrientation(String file) throws IOException {
		if (!ImageFileFormat.JFIF.hasMagicBytes(file)) {
			return ImageOrientation.TopLeftSide;
		}
		return ImageOrientation.decodeFromImage(file);
	}
}
