package de.brilaro.android.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.brilaro.core.graphics.Dimension;
import de.brilaro.core.log.Log;
import de.brilaro.gplus.ImageOrientation;
import de.brilaro.graphics.IBitmap;
import de.brilaro.graphics.IBitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This class is the simple JNI wrapper for our wdy
 * dependent jpeglib
 */
public class LibJpeg {

	/**
	 * True only when the native library loaded. Callers must check this before any native method
	 * here, because those throw once loading has failed.
	 */
	public static final boolean LIB_AVAILABLE;

	static {
		boolean avail = true;
		// Throwable is caught because a failed load raises an Error, not an Exception. Catching it
		// lets the class still initialize with LIB_AVAILABLE false.
		try {
			System.loadLibrary("jpegwdy");

		} catch(Throwable err) {
			err.printStackTrace();
			avail = false;
		}

		LIB_AVAILABLE = avail;
	}

	/*
	 * sub sampling definitions
	 */
	public static final int SAMP_444 = 0;
	public static final int SAMP_422 = 1;
	public static final int SAMP_420 = 2;
	public static final int SAMP_GRAY = 3;
	public static final int SAMP_440 = 4;
	private static final String NO_ASSOC_ERROR = "No JPEG image is associated with this instance";

	public static native long initCompress();

	public static native long initTransform();

	public static native long initDecompress();

	public static native long destroy(long cptr);

	/*
	 * pixel format definitions (ordered by their bit definitions)
	 */
	/** pixel format: RGB (size * 3) */
	public static final int PF_RGB = 0;
	/** pixel format: BGR (size * 3) */
	public static final int PF_BGR = 1;
	/** pixel format: RGBX where X is unused (size * 4) */
	public static final int PF_RGBX = 2;
	/** pixel format: BGRX where X is unused (size * 4) */
	public static final int PF_BGRX = 3;
	/** pixel format: XBGR where X is unused (size * 4) */
	public static final int PF_XBGR = 4;
	/** pixel format: XRGB where X is unused (size * 4) */
	public static final int PF_XRGB = 5;
	/** pixel format: grayscale (size * 1) */
	public static final int PF_GRAY = 6;
	/** pixel format: RGBA where A is alpha channel (size * 4, highest bit definition */
	public static final int PF_RGBA = 7;
	/** pixel format: BGRA where A is alpha channel (size * 4, highest bit definition */
	public static final int PF_BGRA = 8;
	/** pixel format: ABGR where A is alpha channel (size * 4, highest bit definition */
	public static final int PF_ABGR = 9;
	/** pixel format: ARGB where A is alpha channel (size * 4, highest bit definition */
	public static final int PF_ARGB = 10;

	/**
	 * The FLAG_ values are single bits meant to be OR-ed together, e.g. FLAG_BOTTOMUP |
	 * FLAG_FASTUPSAMPLE = 258.
	 */
	public static final int FLAG_BOTTOMUP = 2;
	/** Force MMX code paths only */
	public static final int FLAG_FORCEMMX = 8;
	/** Force SSE code paths only */
	public static final int FLAG_FORCESSE = 16;
	/** Force SSE2 code paths only */
	public static final int FLAG_FORCESSE2 = 32;
	/** Force SSE3 code paths only */
	public static final int FLAG_FORCESSE3 = 128;
	/** Use fastest upsampling method possible */
	public static final int FLAG_FASTUPSAMPLE = 256;

	/** number of pixel formats */
	public static final int NUMPF = 11;
	/** number possible sub samples */
	public static final int NUMSAMP = 5;

	/**
	 * Compress the ByteBuffer given into the given destination buffer.
	 * 
	 * @param srcSrc
	 *            The buffer to take the data from
	 * @param srcwidth
	 *            The width of the src image in pixels
	 * @param srcpitch
	 *            The pitch or rowbytes
	 * @param srcheight
	 *            The height of the src image in pixels
	 * @param pixelfpormat
	 *            The pixelformat, see libjpeg documentation
	 * @param dest
	 *            The resulting JPEG Image will be written here
	 * @param subsamp
	 *            The sub sample information, see libjpeg documentation
	 * @param quality
	 *            Image quality between 0 and 100
	 * @param flags
	 *            Additional flags, see libjpeg documentation
	 */
	public static native int compress(long cptr, // compressor
			ByteBuffer srcSrc, // source image
			int srcwidth, // srcwidth in pixels
			int srcpitch, // image pitch in bytes
			int srcheight, // src height in pixels
			int pixelfpormat,
			ByteBuffer dest, // the result will be written here
			int subsamp, // the subsampling
			int quality, // quality between 0 and 100
			int flags, // additional libjpeg flags
			int maxmempointer, // 0 or pointer to a location which contains the max size of memory in bytes which
								// can be allocated
			boolean trim, // should the image data be trimmed?
			String tempDirPrefix // temporary directory, if empty java.io.tmpdir will be used
	);

	/**
	 * Compress the ByteBuffer given into the given file.
	 * 
	 * @param srcSrc
	 *            The buffer to take the data from
	 * @param srcwidth
	 *            The width of the src image in pixels
	 * @param srcpitch
	 *            The pitch or rowbytes
	 * @param srcheight
	 *            The height of the src image in pixels
	 * @param pixelfpormat
	 *            The pixelformat, see libjpeg documentation
	 * @param dst
	 *            The path of the file the resulting JPEG Image will be written to
	 * @param subsamp
	 *            The sub sample information, see libjpeg documentation
	 * @param quality
	 *            Image quality between 0 and 100
	 * @param flags
	 *            Additional flags, see libjpeg documentation
	 */
	public static native int compressToFile(long cptr, // compressor
			ByteBuffer srcSrc, // source image
			int srcwidth, // srcwidth in pixels
			int srcpitch, // image pitch in bytes
			int srcheight, // src height in pixels
			int pixelfpormat,
			String dst, // the result will be written here
			int subsamp, // the subsampling
			int quality, // quality between 0 and 100
			int flags, // additional libjpeg flags
			int maxmempointer, // 0 or pointer to a location which contains the max size of memory in bytes which
								// can be allocated
			boolean trim, // should the image data be trimmed?
			String tempDirPrefix // temporary directory, if empty java.io.tmpdir will be used
	);

	public static native int decompressHeader(long cptr, ByteBuffer src, int hasHeader[], int height[], int sampling[],
			int flags, int maxmempointer, int colorspace[], int exifOrientation[]);

	public static native void decompress(long cptr, // decompressor
			ByteBuffer src, // source image
			ByteBuffer dst, // destination image
			int pixelfpormat, // pixelformat
			int stride, // stride in bytes
			int flags, // additional libjpeg flags
			int colorsspace, // the input colorspace
			int exifOrientation, // already known exif data
			int maxmempointer, // 0 or pointer to a location which contains the max size of memory in bytes which
								// can be allocated
			boolean grayscale, // if true, we load the grayscale as fast as possible
			boolean full, // should we try to load the full image? Remember if it's not possible (e.g. no temp dir)
							// loading will fail
			boolean trim, // should the image data be trimmed?
			String tempDirPrefix // temporary directory, if empty java.io.tmpdir will be used
	) throws IOException;

	private static native ByteBuffer transformAndAllocate(long cptr, ByteBuffer src, int x, int y, int width, int height,
			boolean trim, int pixelfpormat, int orientation, int maxmempointer, boolean trimToFullSize,
			String tempDirPrefix);

	public static native long transform(long cptr, ByteBuffer src, ByteBuffer dest, int x, int y, int width,
			int height, boolean trim, int pixelfpormat, int orientation, int maxmempointer, boolean trimToFullSize,
			String tempDirPrefix);

	/**
	 * Unlike the overload that takes a dest buffer, this one lets the native side allocate the
	 * result. Only the wrapper is created here.
	 */
	public static JNINative.DirectBuffer transform(long cptr, ByteBuffer src, int x, int y, int width, int height,
			boolean trim, int pixelfpormat, int orientation, int maxmempointer, boolean trimToFullSize,
			String tempDirPrefix) {
		// no dst provided => the native side allocates the result buffer
		ByteBuffer bb = transformAndAllocate(cptr, src, x, y, width, height, trim, pixelfpormat, orientation,
				maxmempointer, trimToFullSize, tempDirPrefix);

		/*
		 * wrap the natively allocated buffer, because the caller wants to have a DirectBuffer
		 */
		return new JNINative.DirectBuffer(bb);
	}

	/**
	 * Reads the contents of the given file into a memory buffer
	 * 
	 * @param file
	 *            The full path to the file
	 * @return A DirectBuffer containing the file contents
	 * @throws IOException
	 */
	public static JNINative.DirectBuffer readIntoMemory(String file) throws IOException {
		// Creating the FileInputStream throws before any buffer is allocated if the file cannot be
		// opened. The stream is closed in the finally block even if allocation or reading fails.
		File f = new File(file);
		FileInputStream fin = new FileInputStream(f);
		JNINative.DirectBuffer bb = null;
		try {
			// The buffer is sized from the file length, so an empty file gives a zero-capacity
			// buffer.
			bb = new JNINative.DirectBuffer(f.length());
			fin.getChannel().read(bb.getByteBuffer());
			// The channel read advanced the position. clear() resets position to 0 and limit to
			// capacity so consumers read from the first byte.
			bb.getByteBuffer().clear();
		} finally {
			fin.close();
		}

		return bb;
	}

	/**
	 * Only buffer colorspaces 0, 1 and 2 are mapped. Any other value throws, so callers cannot
	 * compress an unmapped layout.
	 */
	public static int getLibJPEGPF(IBitmap wdyBitmap) {
		int libjpegPF;
		switch (wdyBitmap.getColorSpace()) {
			case 0:
			case 1:
				libjpegPF = PF_RGBX;
				break;
			case 2:
				libjpegPF = PF_XRGB;
				break;
			default:
				throw new RuntimeException("cannot map buffer colorspace " + wdyBitmap.getColorSpace()
						+ " to a libjpeg colorspace");
		}
		return libjpegPF;
	}

	/**
	 * This will take a Android Bitmap and uses {@link WDYBitmapBuffer} internally and also adapts JPEG libraries
	 * colorspaces to storeData the bitmap as a JPEG to a given fielname.
	 * 
	 * @param bmp
	 * @param file
	 * @throws IOException
	 */
	public static void encodeFile(Bitmap bmp, Bitmap.CompressFormat compresFormat, int quality, String file)
			throws IOException {
		/**
		 * first we get a buffer to the source data
		 */
		WDYBitmapBuffer buffer = WDYBitmapBuffer.createBitmapBuffer(bmp);

		/*
		 * now use it
		 */
		long nptr = LibJpeg.initCompress();
		// The native compressor is created before the try, so destroy always runs once it exists.
		// Pixels are unlocked before the compressor is destroyed.
		try {
			buffer.lockPixels();
			try {
				ByteBuffer bb = buffer.getPixels();
				// Subsampling is fixed at 4:2:2 with fast upsampling. maxmempointer 0 means no
				// memory limit is passed, and an empty temp prefix selects java.io.tmpdir.
				LibJpeg.compressToFile(nptr, bb, buffer.getWidth(), buffer.getRowBytes(), buffer.getHeight(),
						getLibJPEGPF(buffer),
						file, SAMP_422, quality, LibJpeg.FLAG_FASTUPSAMPLE, 0, false, "");
			} finally {
				buffer.unlockPixels();
			}
		} finally {
			LibJpeg.destroy(nptr);
		}
	}

	public static Bitmap decodeFile(String file) throws IOException {
		// ORIENTATION_NORMAL keeps the stored width and height, so the bitmap matches the raw JPEG
		// dimensions.
		Dimension bs = decodeSize(file, ORIENTATION_NORMAL);
		JNINative.DirectBuffer db = LibJpeg.readIntoMemory(file);
		ByteBuffer src = db.getByteBuffer();
		Bitmap bmp = Bitmap.createBitmap(bs.getWidth(), bs.getHeight(), Bitmap.Config.ARGB_8888);
		WDYBitmapBuffer buffer = WDYBitmapBuffer.createBitmapBuffer(bmp);
		buffer.lockPixels();
		try {
			long nptr = LibJpeg.initDecompress();
			try {
				// The stride is 4 bytes per pixel for ARGB_8888, e.g. a 100 px wide image gives a
				// 400 byte row.
				LibJpeg.decompress(nptr, src, buffer.getPixels(), PF_RGBX, bs.getWidth() * 4,
						FLAG_FASTUPSAMPLE, 0, 0, 0, false, false, false, "");
			} finally {
				LibJpeg.destroy(nptr);
			}
		} finally {
			buffer.unlockPixels();
		}
		return bmp;
	}

	/**
	 * The caller must pass the real image width and height, because the target bitmap is allocated
	 * from them and not from the JPEG header.
	 */
	public static Bitmap decodeJpeg(ByteBuffer src, int width, int height) throws IOException {

		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		WDYBitmapBuffer buffer = WDYBitmapBuffer.createBitmapBuffer(bmp);
		Log.d(LibJpeg.class, "before lock");
		buffer.lockPixels();
		Log.d(LibJpeg.class, "after lock");
		try {
			long nptr = LibJpeg.initDecompress();
			try {
				LibJpeg.decompress(nptr, src, buffer.getPixels(), PF_RGBX, width * 4,
						FLAG_FASTUPSAMPLE, 0, 0, 0, false, false, false, "");
			} finally {
				LibJpeg.destroy(nptr);
			}
		} finally {
			buffer.unlockPixels();
		}

		return bmp;
	}

	private static final int ORIENTATION_NORMAL = 0;
	private static final int ORIENTATION_ROTATE_90 = 90;
	private static final int ORIENTATION_ROTATE_180 = 180;
	private static final int ORIENTATION_ROTATE_270 = 270;

	public static Dimension decodeSize(String file, int orientation) throws IOException {
		BitmapFactory.Options dops = new BitmapFactory.Options();
		// With inJustDecodeBounds only outWidth and outHeight are filled and no pixel memory is
		// allocated. On failure both stay non-positive, which leads to the exception below.
		dops.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, dops);
		if (dops.outHeight > 0 && dops.outWidth > 0) {
			/*
			 * we need to calculate the dimension according to the orientation
			 */
			switch (orientation) {
				// A 90 or 270 degree rotation swaps the axes, e.g. a 4000x3000 file becomes
				// 3000x4000. Any unlisted orientation value is treated as unrotated.
				case ORIENTATION_ROTATE_90:
				case ORIENTATION_ROTATE_270:
					return new Dimension(dops.outHeight, dops.outWidth);
				case ORIENTATION_NORMAL:
				case ORIENTATION_ROTATE_180:
				default:
					return new Dimension(dops.outWidth, dops.outHeight);

			}
		} else {
			throw new IBitmapFactory.ExceptionBitmapDecode("cannot decode image size " + file, file);
		}

	}

	/**
	 * Any failure while reading the orientation, including a missing file, is logged and reported
	 * as 0. The image is then handled as unrotated.
	 */
	public static int getEXIFOrientation(String file) {
		try {

			ImageOrientation sitems = ImageOrientation.decodeFromImage(file);

			return sitems.getDegree();
		} catch(Exception e) {
			Log.w(LibJpeg.class, "failed to load exif from ", file);
			return 0;
		}

	}

}
