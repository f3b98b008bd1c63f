package de.brilaro.graphics;

import de.brilaro.core.graphics.Dimension;
import de.brilaro.core.graphics.Rect;
import de.brilaro.core.graphics.ScaleOptions;
import de.brilaro.core.math.Matrix3f;

import java.io.IOException;
import java.util.Map;

/**
 * 
 * The actual implementation on the underlying Platform. Note that you cannot obtain this directly, but an
 * instance will be provided by means of the {@link BitmapFactoryFactory}. Note that too most factory methods
 * directly dont deliver an actual image but only something associated. This is due the fact that we
 * <ul>
 * <li>want to enable the customization of the storage data sources</li>
 * <li>want to ensure that it is possible to implement {@link IBitmap} in any possible way.</li>
 * 
 * </ul>
 * e.g. Java SE doesnt support google VM {@link ByteBuffer} so the result from Java SE bitmap manipulations cannot be
 * the same we have to use a compatible {@link ByteBuffer} and a new buffer instance. If you cant see the catch here:
 * the member variable inside your {@link IBitmap} compatible class ranged within a {@link ByteBuffer} which needs to
 * be atleast {@link ByteBuffer#capacity()} big, but then you allocate a new local {@link ByteBuffer} and then assign it.
 * Now your {@link IBitmap} has a pointer to a very small {@link ByteBuffer}, because Java SE doesnt know the capacity
 * property within its {@link ByteBuffer} and the AWT standard library hides the internal array. Now this crashes on
 * Android and possibly on other platforms too. Take care at this point.
 * 
 */
public interface IBitmapFactory
{
   /**
    * Formats accepted by encode. JPG and JPEG are distinct constants, so code that switches on
    * Format must handle both.
    */
   static enum Format
   {
      JPG, JPEG, WEBP, PNG, BMP, TIF
   }

   /**
    * Extends IOException so it passes through the IOException clauses of encode and decode. Both
    * constructors store the format as text in the one field.
    */
   static class ExceptionUnsuportedFileFormat extends IOException
   {
      /**
       * Fixed so serialized instances stay compatible when the class changes.
       */
      private static final long serialVersionUID = 7501480977599209507L;
      private final String mFormat;

      /**
       * A null format string gives the message "Unsupported file format: null", and getFormat
       * returns null.
       */
      public ExceptionUnsuportedFileFormat(String format)
      {
         super("Unsupported file format: "+format);
         mFormat = format;
      }
      
      /**
       * Stores the enum constant name, e.g. Format.WEBP becomes "WEBP". A null format throws
       * NullPointerException before super runs.
       */
      public ExceptionUnsuportedFileFormat(Format format)
      {
         super("Unsupported file format: "+format.toString());
         mFormat = format.toString();
      }

      public String getFormat()
      {
         return mFormat;
      }
   }

   /**
    * See {@link #decode(String, ScaleOptions, int, boolean)}
    * 
    * @param file
    * @param colorSpace
    * @return
    * @throws IOException
    */
   IBitmap decode(String file, int colorSpace) throws IOException;

   /**
    * 
    * @param file
    * @param options
    * @param precise
    *           If true, will decode exactly the file while using maybe more memory, otherwise using less memory,
    *           but the smallest Bitmap that is equal or greater than the desired ScaleOption (given reference: JPGs
    *           for example).
    * @param colorSpace
    * @return
    * @throws IOException
    */
   IBitmap decode(String file, ScaleOptions options, int colorSpace, boolean precise) throws IOException;

   /**
    * 
    * @param buffer
    * @param offset
    * @param length
    * @return
    */
   IBitmap decode(byte[] buffer, int offset, int length);

   /**
    * Decodes only the size of the bitmap from the given file. 
    * 
    * @param file
    * @param fromHeader
    *           Whether the size is calculated from the header only or from the actual image data. The latter
    *           might be more precise or maybe more faster, depending on the image format, especially in
    *           conjunction with slow sdcards.
    * @return
    * @throws IOException
    */
   Dimension decodeBitmapSize(String file, boolean fromHeader) throws IOException;

   /**
    * 
    * @param file
    * @return
    * @throws IOException
    */
   Map<String, String> readExifAttributes(String file) throws IOException;

   /**
    * Write back the given attributes. Note that you can use the attributes from {@link #readExifAttributes(String)}.
    * 
    * @param file
    * @param attrs
    * @throws IOException
    */
   void writeExifAttributes(String file, Map<String, String> attrs) throws IOException;

   /**
    * Scales the given bitmap. If you want to change the input dataSource, just direct {@link #copy(IBitmap)} after
    * this, but dont create a new Bitmap in both.
    * 
    * @param src
    * @param width
    * @param height
    * @param dithering
    * @param bestDataSource
    * @return
    */
   IBitmap scale(IBitmap src, int width, int height, boolean dithering, int bestDataSource);

   /**
    * It may be practical usual not really but somtimes rarely to create a new {@link IBitmap} from the given
    * {@link IBitmap#getDataSource()} and copy it exactly. You can experience side effects like minor values of rounding
    * if you scale or transform many bitmaps on one another.
    * 
    * @param src
    * @return
    */
   IBitmap copy(IBitmap src);

   /**
    * Copies exactly the given pixels from src into the given dst. Note: This method will throw a runtime exception
    * if the image areas doesnt match or if the color space differ. This method expect a perfect copyable, matching
    * bitmap.
    * 
    * @param src
    * @param dst
    */
   void copy(IBitmap src, IBitmap dst);

   /**
    * 
    *
    * @param src
    * @param dst
    */
   void copy(byte[] src, IBitmap dst);

   /**
    * Creates a new {@link IBitmap} with the given size, color space and data source.
    * 
    * @param width
    * @param height
    * @param colorSpace
    * @param dataSource
    * @return
    */
   IBitmap create(int width, int height, int colorSpace, int dataSource);

   /**
    * 
    * @param src
    * @param srcRect
    * @param dst
    * @param x
    * @param y
    */
   void blit(IBitmap src, Rect srcRect, IBitmap dst, int x, int y);

   /**
    * 
    * @param src
    * @param dst
    * @param m
    * @return
    */
   IBitmap transform(IBitmap src, IBitmap dst, Matrix3f m);

   /**
    * 
    * @param src
    * @param dst
    */
   void convert(IBitmap src, IBitmap dst);

   /**
    * Create a corresponding platform bitmap (e.g. CanvasBitmap, Image or android.graphics.Bitmap).
    * IBitmap uses the same underlying data source as bitmap so you shouldn't modify the bitmap data
    * after calling bitmap. Evey use of bitmap results in an undefined state.
    * 
    * @throws IllegalArgumentException if bitmap do not fit the compatibility of the specified platform or
    *                                  platformClass is {@code null}.
    */
   <PlatformImage> PlatformImage createPlatformBitmap(IBitmap bitmap, Class<PlatformImage> platformClass);

   /**
    * Save the bitmap to the given path in the given format.
    * 
    * @param path The desired path of the resulting file.
    * @param format The desired file format.
    * @throws IOException Thrown if the format is not supported.
    */
   void encode(IBitmap src, String path, Format format, int quality) throws IOException;

   /**
    * Member types of an interface are implicitly public and static, so this is built without any
    * factory instance. The file path is kept apart from the message so callers can report it
    * without parsing text.
    */
   public class ExceptionBitmapDecode extends IOException
   {
      private static final long serialVersionUID = -8341668176232596481L;
      private String mFile;
      
      /**
       * The cause is chained through IOException, so the original decoder error stays reachable
       * with getCause.
       */
      public ExceptionBitmapDecode(String message, String file, Throwable cause)
      {
         super(message, cause);
         mFile = file;
      }

      
      public ExceptionBitmapDecode(String detailMessage, String file)
      {
         super(detailMessage);
         mFile = file;
      }


      /**
       * Returns the path exactly as passed to the constructor, possibly null.
       */
      public String getFile()
      {
         return mFile;
      }
   }
}
