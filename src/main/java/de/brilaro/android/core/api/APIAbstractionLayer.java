/*
 * Chooses an implementation of APIAbstraction from the running SDK level. Its wrappers hide
 * framework calls that depend on the level. The implementations form a chain, Impl11 extends Impl8
 * extends Impl5, and each overrides only what its level adds. Impl4 stands apart and returns no-op
 * wrappers or null. Callers work with small interfaces such as ScrollView or BitmapRegionDecoder
 * instead of framework types, so they must handle a null region decoder, and a null thumbnail, on
 * lower levels.
 */
package de.brilaro.android.core.api;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import de.brilaro.core.io.UtilFile;
import de.brilaro.core.log.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

public class APIAbstractionLayer extends API
{
	/**
	 * Builds a new instance on each call. Level 10 and anything below 4 also fall to default
	 * and get the level-11 variant.
	 */
	public static APIAbstraction getAPI()
	{
		APIAbstraction impl = null;
		switch (Build.VERSION.SDK_INT)
		{
		// Level 4 gets the stub implementation, with no scrollbar fading, no thumbnails and no
		// region decoder.
		case 4:
			impl = new APIAbstractionImpl4();
			break;
		case 5:
		case 6:
		case 7:
			impl = new APIAbstractionImpl5();
			break;
		// Levels 8 and 9 differ from 5 to 7 only in how the external files directory is found.
		case 8:
		case 9:
			impl = new APIAbstractionImpl8();
			break;
		// For example, level 19 matches no case and gets APIAbstractionImpl11.
		case 11:
		default:
			impl = new APIAbstractionImpl11();
			break;
		}
		return impl;
	}

	/**
	 * Adds a real region decoder to the level 8 behaviour; a new framework decoder is opened on
	 * each call to getBitmapRegionDecoder.
	 */
	private static class APIAbstractionImpl11 extends APIAbstractionImpl8
	{
		@Override
		public BitmapRegionDecoder getBitmapRegionDecoder(final FileDescriptor fd, final boolean isShareable)
				throws IOException
		{
			return new BitmapRegionDecoder()
			{

				// This initializer runs while the anonymous object is being built, so an
				// IOException from newInstance leaves getBitmapRegionDecoder through its throws
				// clause.
				@SuppressLint("NewApi")
				private android.graphics.BitmapRegionDecoder	brd	= android.graphics.BitmapRegionDecoder
				.newInstance(fd, isShareable);

				@Override
				public Bitmap decodeRegion(Rect r, BitmapFactory.Options opts)
				{
					// Both methods hand straight through to the framework decoder; after recycle
					// it must not decode again.
					return brd.decodeRegion(r, opts);
				}

				@Override
				public void recycle()
				{
					brd.recycle();
				}
			};
		}
	}

	private static class APIAbstractionImpl8 extends APIAbstractionImpl5
	{
		@Override
		public File getExternalFilesDir(Context context, String type)
		{
			// Passes null instead of type, so every caller gets the app's root external files
			// directory whatever type it asks for.
			return context.getExternalFilesDir(null);
		}

	}

	/**
	 * Used for levels 5 to 7 and as the base of Impl8 and Impl11. Scrollbar fading and thumbnails
	 * go to the framework, the external directory is built by hand, and there is no region
	 * decoder.
	 */
	private static class APIAbstractionImpl5 implements APIAbstraction
	{
		@Override
		public HorizontalScrollView getHorizontalScrollView(final android.widget.HorizontalScrollView scrollView)
		{
			// The anonymous wrapper captures the final scrollView and forwards each call to it.
			return new HorizontalScrollView()
			{
				@Override
				public void setScrollbarFadingEnabled(boolean fadeScrollbars)
				{
					scrollView.setScrollbarFadingEnabled(fadeScrollbars);
				}
			};
		}

		@Override
		public ScrollView getScrollView(final android.widget.ScrollView scrollView)
		{
			return new ScrollView()
			{
				@Override
				public void setScrollbarFadingEnabled(boolean fadeScrollbars)
				{
					scrollView.setScrollbarFadingEnabled(fadeScrollbars);
				}
			};
		}

		@Override
		public Thumbnails getMediaStore_Images_Thumbnails()
		{
			return new Thumbnails()
			{
				@Override
				public Bitmap getThumbnail(ContentResolver cr, long origId, int kind, BitmapFactory.Options options)
				{
					// Forwards to the MediaStore thumbnail query; kind and options pass through
					// unchanged.
					return MediaStore.Images.Thumbnails.getThumbnail(cr, origId, kind, options);
				}
			};
		}

		@Override
		public File getExternalFilesDir(Context context, String type)
		{
			// Reuses the path builder in Impl4, which is protected static so it can be shared.
			return APIAbstractionImpl4.getExternalWrap(context, type);
		}

		@Override
		public BitmapRegionDecoder getBitmapRegionDecoder(FileDescriptor fd, boolean isShareable) throws IOException
		{
			// Returning null tells callers that region decoding is unavailable; Impl8 inherits
			// this.
			return null;
		}
	}

	/**
	 * Level 4 implementation: scrollbar fading calls do nothing, and thumbnails and region
	 * decoders come back as null.
	 */
	private static class APIAbstractionImpl4 implements APIAbstraction
	{
		@Override
		public HorizontalScrollView getHorizontalScrollView(final android.widget.HorizontalScrollView scrollView)
		{
			return new HorizontalScrollView()
			{
				@Override
				public void setScrollbarFadingEnabled(boolean fadeScrollbars)
				{
					// nothing
				}
			};
		}

		@Override
		public ScrollView getScrollView(final android.widget.ScrollView scrollView)
		{
			return new ScrollView()
			{
				@Override
				public void setScrollbarFadingEnabled(boolean fadeScrollbars)
				{
					// nothing
				}
			};
		}

		@Override
		public Thumbnails getMediaStore_Images_Thumbnails()
		{
			return new Thumbnails()
			{
				@Override
				public Bitmap getThumbnail(ContentResolver cr, long origId, int kind, BitmapFactory.Options options)
				{
					return null;
				}
			};
		}

		@Override
		public File getExternalFilesDir(Context context, String type)
		{
			return getExternalWrap(context, type);
		}

		/**
		 * Builds the path external storage root/Android/data/package/type; for example, type cache
		 * gives …/Android/data/<package>/cache.
		 */
		protected static File getExternalWrap(Context ctx, String type)
		{
			File externalStorage = Environment.getExternalStorageDirectory();
			String packageName = ctx.getPackageName();
			File fbase = new File(externalStorage, "Android/data");
			File pbase = new File(fbase, packageName);
			File tbase = new File(pbase, type);
			if (!tbase.exists())
				UtilFile.mkDirs(tbase);
			// The second check catches a mkDirs that failed; only a warning is logged and the path
			// is still returned, so callers may get a directory that does not exist.
			if (!tbase.exists())
				Log.w(APIAbstractionImpl4.class, "can't create ExternalfilesDir " + tbase);
			return tbase;
		}

		@Override
		public BitmapRegionDecoder getBitmapRegionDecoder(FileDescriptor fd, boolean isShareable)
		{
			return null;
		}
	}

	/**
	 * The contract each level implementation fills in; DIRECTORY_DOWNLOADS and DIRECTORY_CACHE are
	 * type names that can be passed to getExternalFilesDir.
	 */
	public interface APIAbstraction
	{
		public String DIRECTORY_DOWNLOADS = "downloads";

		public String DIRECTORY_CACHE = "cache";

		public HorizontalScrollView getHorizontalScrollView(android.widget.HorizontalScrollView scrollView);

		public ScrollView getScrollView(android.widget.ScrollView scrollView);

		public Thumbnails getMediaStore_Images_Thumbnails();

		/**
		 * Every implementation shown below level 11 returns null here, so callers must check for
		 * it.
		 */
		public BitmapRegionDecoder getBitmapRegionDecoder(FileDescriptor fd, boolean isShareable) throws IOException;

		public File getExternalFilesDir(Context context, String type);
	}

	public interface HorizontalScrollView
	{
		public void setScrollbarFadingEnabled(boolean b);
	}

	public interface ScrollView
	{
		public void setScrollbarFadingEnabled(boolean b);
	}

	public interface Thumbnails
	{
		public Bitmap getThumbnail(ContentResolver cr, long origId, int kind, BitmapFactory.Options options);
	}

	/**
	 * The orientation constants match the EXIF orientation tag values 0 to 8, read under the tag
	 * name given in TAG_ORIENTATION.
	 */
	public interface ExifInterface
	{
		public int ORIENTATION_FLIP_HORIZONTAL = 2;

		public int ORIENTATION_FLIP_VERTICAL = 4;

		public int ORIENTATION_NORMAL = 1;

		public int ORIENTATION_ROTATE_180 = 3;

		public int ORIENTATION_ROTATE_270 = 8;

		public int ORIENTATION_ROTATE_90 = 6;

		public int ORIENTATION_TRANSPOSE = 5;

		public int ORIENTATION_TRANSVERSE = 7;

		public int ORIENTATION_UNDEFINED = 0;

		public String TAG_ORIENTATION = "Orientation";

		public String getAttribute(String tag);

		public int getAttributeInt(String tag, int defaultValue);

		public byte[] getThumbnail();
	}

	/**
	 * A view of the framework region decoder that does not depend on the level; recycle releases
	 * it.
	 */
	public interface BitmapRegionDecoder
	{
		public Bitmap decodeRegion(Rect r, BitmapFactory.Options opts);

		public void recycle();
	}
}
