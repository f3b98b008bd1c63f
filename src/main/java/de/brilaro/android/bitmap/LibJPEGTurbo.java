/*
 * Java bindings to the native jpegturbo library, loaded in the static initializer, with
 * LIB_AVAILABLE reporting whether loading worked. Each helper follows one handle lifecycle: an
 * init method returns a native handle, one compress, decompress or transform call uses it, and
 * destroy releases it in finally. Decoding creates or receives an RGBA-sized target, locks its
 * pixel memory and decompresses into it as PF_RGBX with a row stride of width*4, then unlocks.
 * Encoding locks a bitmap's pixels and writes them to a JPEG file. File helpers read image bounds
 * through BitmapFactory and load whole files into direct buffers for the native side.
 */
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
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class LibJPEGTurbo
{
	/**
	 * False when loading threw; the native methods cannot be used then.
	 */
	public final static boolean LIB_AVAILABLE;

	static
	{
		boolean avail;
		try
		{
			System.loadLibrary("jpegturbo");
			avail = true;
		}
		catch (Throwable t)
		{
			// Throwable is caught so that a failed native load leaves the flag false instead of
			// failing class initialization.
			t.printStackTrace();
			avail = false;
		}
		LIB_AVAILABLE = avail;
	}

	/**
	 * Values for the pf or pixelFormat arguments of the native calls; the decode helpers here
	 * always use PF_RGBX.
	 */
	public static final int PF_RGB  = 0;
	public static final int PF_BGR  = 1;
	public static final int PF_RGBX = 2;
	public static final int PF_BGRX = 3;
	public static final int PF_XBGR = 4;
	public static final int PF_XRGB = 5;
	public static final int PF_GRAY = 6;
	public static final int PF_RGBA = 7;
	public static final int PF_BGRA = 8;
	public static final int PF_ABGR = 9;
	public static final int PF_ARGB = 10;
	public static final int NUMPF   = 11;
	/**
	 * Subsampling values for subsamp; encodeFile uses SAMP_422.
	 */
	public static final int SAMP_444   = 0;
	public static final int SAMP_422   = 1;
	public static final int SAMP_420   = 2;
	public static final int SAMP_GRAY  = 3;
	public static final int SAMP_440   = 4;
	public static final int NUMSAMP    = 5;
	public static final int FLAG_FORCEMMX = 8;
	public static final int FLAG_FORCESSE = 16;
	public static final int FLAG_FORCESSE2 = 32;
	public static final int FLAG_FORCESSE3 = 128;
	public static final int FLAG_FASTUPSAMPLE = 256;
	public static final int FLAG_BOTTOMUP = 2;

	private static final String NO_ASSOC_ERROR =
			"No JPEG image is associated with this instance";


	/**
	 * Rotation degrees; decodeSize swaps width and height only for 90 and 270.
	 */
	private static final int ORIENTATION_NORMAL = 0;
	private static final int ORIENTATION_ROTATE_90 = 90;
	private static final int ORIENTATION_ROTATE_180 = 180;
	private static final int ORIENTATION_ROTATE_270 = 270;


	/**
	 * Wraps the buffer that the native side allocated and filled in a DirectBuffer.
	 */
	public static JNINative.DirectBuffer transform(long handle, ByteBuffer src, int x, int y, int width, int height,
			boolean trim, int flags, int rotation, int maxmemory, boolean tmpFilesEnabled,
			String tmpFilesPattern)
	{
		ByteBuffer bb = transformAndAllocate(handle, src, x,y,width, height, trim, flags, rotation, maxmemory, tmpFilesEnabled, tmpFilesPattern);

		return new JNINative.DirectBuffer(bb);
	}


	/**
	 * Allocates a direct buffer of the file's length and reads into it through the channel, then
	 * clear() resets position to 0 and limit to capacity so consumers see the data from the start.
	 */
	public static JNINative.DirectBuffer readIntoMemory(String fname) throws IOException
	{
		File f  = new File(fname);
		FileInputStream fin = new FileInputStream(f);
		JNINative.DirectBuffer bb;
		try
		{
			bb = new JNINative.DirectBuffer(f.length());
			fin.getChannel().read(bb.getByteBuffer());
			((Buffer) bb.getByteBuffer()).clear();
		}
		finally
		{
			fin.close();
		}
		return bb;
	}

	/**
	 * Colorspaces 0 and 1 map to PF_RGBX and 2 maps to PF_XRGB; any other value throws.
	 */
	public static int getLibJPEGPF(IBitmap buffer)
	{
		switch (buffer.getColorSpace())
		{
			case 0:
			case 1:
				return LibJPEGTurbo.PF_RGBX;
			case 2:
				return LibJPEGTurbo.PF_XRGB;

			default:
				throw new RuntimeException(
						"cannot map buffer colorspace " + buffer.getColorSpace() + " to a libjpeg colorspace");
		}
	}

	/**
	 * The buffer's rowBytes is passed as the stride, so padded rows are handled. Pixels are
	 * unlocked before the handle is destroyed, following the nested finally blocks.
	 */
	public static void encodeFile(Bitmap bmp, Bitmap.CompressFormat compresFormat, int quality, String fname) throws IOException
	{
		WDYBitmapBuffer buffer = WDYBitmapBuffer.createBitmapBuffer(bmp);
		long handle = LibJPEGTurbo.initCompress();
		try
		{
			buffer.lockPixels();
			try
			{
				ByteBuffer bb = buffer.getPixels();
				LibJPEGTurbo.compressToFile(handle, bb, buffer.getWidth(), buffer.getRowBytes(), buffer.getHeight(),
						LibJPEGTurbo.getLibJPEGPF(buffer),
						fname,    // filename
						LibJPEGTurbo.SAMP_422, // subsampling
						quality, LibJPEGTurbo.FLAG_FASTUPSAMPLE, 0,
						// maxmemory
						false, "" /* tmp file*/);
			}
			finally
			{
				buffer.unlockPixels();
			}
		}
		finally
		{
			LibJPEGTurbo.destroy(handle);
		}
	}

	/**
	 * Size comes from a bounds-only decode with ORIENTATION_NORMAL, so no swap happens. The stride
	 * is width*4, for example 640 pixels give 2560 bytes per row.
	 */
	public static Bitmap decodeFile(String fname) throws IOException
	{
		Dimension bs = LibJPEGTurbo.decodeSize(fname, ORIENTATION_NORMAL);
		JNINative.DirectBuffer db = LibJPEGTurbo.readIntoMemory(fname);
		ByteBuffer src = db.getByteBuffer();

		Bitmap bmp = Bitmap.createBitmap(bs.getWidth(), bs.getHeight(), Bitmap.Config.ARGB_8888);
		WDYBitmapBuffer buffer = WDYBitmapBuffer.createBitmapBuffer(bmp);
		buffer.lockPixels();
		try
		{
			long handle = LibJPEGTurbo.initDecompress();
			try
			{
				LibJPEGTurbo.decompress(handle, src, buffer.getPixels(), 0, bs.getWidth() * 4, 0, // height
						LibJPEGTurbo.PF_RGBX, LibJPEGTurbo.FLAG_FASTUPSAMPLE, 0, // maxmemory
						true, // fastdct
						false, // fastupsample
						false, // allow tmp files
						""); // tmp file pattern
			}
			finally
			{
				LibJPEGTurbo.destroy(handle);
			}
		}
		finally
		{
			buffer.unlockPixels();
		}
		return bmp;
	}

	/**
	 * The caller's width and height size the target bitmap and the stride (width*4), so they must
	 * describe the JPEG in src.
	 */
	public static Bitmap decodeJpeg(ByteBuffer src, int width, int height) throws IOException
	{

		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		WDYBitmapBuffer buffer = WDYBitmapBuffer.createBitmapBuffer(bmp);
		Log.d(LibJPEGTurbo.class, "before lock");
		buffer.lockPixels();
		Log.d(LibJPEGTurbo.class, "after lock");
		try
		{
			long handle = LibJPEGTurbo.initDecompress();
			try
			{
				LibJPEGTurbo.decompress(handle, src, buffer.getPixels(), 0, width * 4, 0, // height
						LibJPEGTurbo.PF_RGBX, LibJPEGTurbo.FLAG_FASTUPSAMPLE, 0, // maxmemory
						true, // fastdct
						false, // fastupsample
						false, // allow tmp files
						""); // tmp file pattern
			}
			finally
			{
				LibJPEGTurbo.destroy(handle);
			}
		}
		finally
		{
			buffer.unlockPixels();

		}
		return bmp;
	}

	/**
	 * Decodes into the caller's IBitmap with stride getWidth()*4; unlockData gets the same buffer
	 * back in finally, even if decoding throws.
	 */
	public static void decodeJpegAsIBitmap(ByteBuffer src, IBitmap bmp) throws IOException
	{
		Log.d(LibJPEGTurbo.class, "before lock");
		ByteBuffer bb = bmp.lockData();

		Log.d(LibJPEGTurbo.class, "after lock");
		try
		{
			long handle = LibJPEGTurbo.initDecompress();
			try
			{
				LibJPEGTurbo.decompress(handle, src, bb, 0, bmp.getWidth() * 4, 0, // height
						LibJPEGTurbo.PF_RGBX, LibJPEGTurbo.FLAG_FASTUPSAMPLE, 0, // maxmemory
						true, // fastdct
						false, // fastupsample
						false, // allow tmp files
						""); // tmp file pattern
			}
			finally
			{
				LibJPEGTurbo.destroy(handle);
			}
		}
		finally
		{
			bmp.unlockData(bb);

		}
	}

	public static native int compress(long handle, ByteBuffer src, int width, int rowBytes, int height, int pixelFormat,
			ByteBuffer dest, int subsamp, int jpegQual, int flags, int maxmemory, boolean tmpFilesEnabled,
			String tmpFilesPattern);

	public static native int compressToFile(long handle, ByteBuffer src, int width, int rowBytes, int height,
			int pixelFormat, String fileName, int subsamp, int jpegQual, int flags, int maxmemory,
			boolean tmpFilesEnabled, String tmpFilesPattern);

	public static native void decompress(long handle, ByteBuffer src, ByteBuffer dest, int width, int rowBytes, int height,
			int pf, int flags, int maxmemory, boolean fastDct, boolean fastUpsample, boolean tmpFilesEnabled,
			String tmpFilePattern) throws IOException;

	public static native int decompressHeader(long handle, ByteBuffer src, int[] width, int[] height, int[] subsamp,
			int flags, int maxmemory, int colorspaces[], int[] precisions);

	/**
	 * Reads only the bounds. For example, 4000x3000 with rotation 90 gives 3000x4000. Non-positive
	 * bounds, as when BitmapFactory cannot read the file, throw ExceptionBitmapDecode.
	 */
	public static Dimension decodeSize(String file, int rotation)
			throws IOException
	{
		BitmapFactory.Options dops = new BitmapFactory.Options();
		dops.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, dops);

		if (dops.outHeight > 0 && dops.outWidth > 0)
		{
			if (rotation == ORIENTATION_ROTATE_90 || rotation == ORIENTATION_ROTATE_270)
				return new Dimension(dops.outHeight, dops.outWidth);
			else
				return new Dimension(dops.outWidth, dops.outHeight);
		}
		else
		{
			throw new IBitmapFactory.ExceptionBitmapDecode("cannot decode image size " + file, file);
		}
	}

	/**
	 * Returns the orientation in degrees, or 0 with a logged warning when reading the EXIF data
	 * throws.
	 */
	public static int getEXIFOrientation(String fname)
	{
		int res = 0;
		try
		{
			ImageOrientation orientation = ImageOrientation.decodeFromImage(fname);
			res = orientation.getDegree();
		}
		catch (Exception e)
		{
			Log.w(LibJPEGTurbo.class, "failed to load exif from ", fname);
		}
		return res;
	}

	/**
	 * Must be called exactly once for each handle obtained from an init method, which is why every
	 * helper calls it in finally.
	 */
	public static native long destroy(long handle);

	public static native long initTransform();

	public static native long initDecompress();

	public static native long initCompress();

	private static native ByteBuffer transformAndAllocate(long handle, ByteBuffer src, int x, int y, int width, int height,
			boolean trim, int flags, int rotation, int maxmemory, boolean tmpFilesEnabled, String tmpFilesPattern);

	/**
	 * Overload that writes into a caller-supplied dst instead of allocating a new buffer.
	 */
	public static native long transform(long handle, ByteBuffer src, ByteBuffer dst, int x, int y, int width, int height,
			boolean trim, int flags, int rotation, int maxmemory, boolean tmpFilesEnabled, String tmpFilesPattern);
}
