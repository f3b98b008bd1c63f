package de.brilaro.graphics;

import de.brilaro.core.lang.NotYetImplementedException;

import java.nio.ByteBuffer;

/**
 * 
 * IBitmap is an interface that will be implemented on every platform in its optimized specific way.
 * <p>
 * <b>Deadlocks!!!</b> Note that its slow to {@link #lockData()} the pixels especially in platform based memory.
 * This is even more important while blitting from the platform bitmap using Canvas etc.
 * </p>
 * <p>
 * <pre>
 * // assume the following declarations:
 * IBitmap platformBitmap;    
 * int x, y;
 * int w, h;
 * ByteBuffer pixel = byte[w*h*4];
 * 
 * // the bad example, is bringing you to deadlocks plus slow rendering
 * for(int i = 0; i< w; i++){
 *    for(int j = 0; j< h; j++){
 *       
 *       ByteBuffer data = platformBitmap.lockData();
 *       try{
 *          pixel[ (j*w+i)*4 + 0 ] = data.get(i, j, 0);
 *          pixel[ (j*w+i)*4 + 1 ] = data.get(i, j, 1);
 *          pixel[ (j*w+i)*4 + 2 ] = data.get(i, j, 2);
 *          pixel[ (j*w+i)*4 + 3 ] = data.get(i, j, 3);
 *       }finally{
 *          platformBitmap.unlockData();
 *       }
 * 
 * }
 * 
 * // the good example
 * ByteBuffer data = platformBitmap.lockData();
 * try{
 *    for(int i = 0; i< w; i++){
 *       for(int j = 0; j< h; j++){
 *          
 *          pixel[ (j*w+i)*4 + 0 ] = data.get(i, j, 0);
 *          pixel[ (j*w+i)*4 + 1 ] = data.get(i, j, 1);
 *          pixel[ (j*w+i)*4 + 2 ] = data.get(i, j, 2);
 *          pixel[ (j*w+i)*4 + 3 ] = data.get(i, j, 3);
 *    
 *      }
 *
 *   }
 * }finally{
 *    platformBitmap.unlockData();
 * }
 * 
 * </pre>
 */
public interface IBitmap
{
   /**
    * Values returned by getDataSource and passed as the dataSource argument to
    * IBitmapFactory.create.
    */
   public int DS_NATIVE_HEAP = 0;
   public int DS_PLATFORM_IMAGE = 1;
   public int DS_DIRECT_BUFFER = 2;
   public int DS_VM_BUFFER = 3;

   /**
    * Returns the known, constant buffer size of this IBitmap in total, without respecting anything different
    * as the {@link #getRowBytes()}.
    * 
    * @return
    */
   int getBufferSize();

   int getWidth();

   int getHeight();

   /**
    * Returns the number of bytes per row. Note that this size does not necessarily match the size of
    * {@link #getBufferSize()} as there is no guarantee what the buffer contains.
    * 
    * @return
    */
   int getRowBytes();

   /**
    * Returns the number of allocated bytes by this Bitmap. Thats in bytes and not in "pixels". This can differ
    * by the constant {@link #getBufferSize()}, because there may exists the problem of allocated but unused bytes
    * at each line. Otherwise it must be equal to our bytes per pixel calculated above, a additional slack and will
    * be the bare minimum to exactly cover the visible pixels.
    * 
    * @return
    */
   int getOccupiedBytes();

   /**
    * Returns how much bits are needed to represent one pixel according to the current {@link #getColorSpace()}.
    * 
    * @return
    */
   int getBitsPerPixel();

   /**
    * The color space is representing a set of constants, describing the color model/space. Note that the usual
    * discussion about color models, color spaces, encoding etc. goides is quiet insane. However we want to model
    * this as it seems to be correct. Note that you also cannot transform or compare the colors of two different
    * color spaces for equality.
    * 
    * @return
    */
   int getColorSpace();

   /**
    * Returns the data source which acts as a hint/information where we actually find the raw pixel data. Note that
    * destinct source however represents the issue that its hard to mediate between them. Note that all data sources
    * support locks, however the implications can be real bad. It seems that the performance and timing of
    * DS_NATIVE_HEAP and DS_DIRECT_BUFFER equals on most systems, due the fact that the buffer will be copied to a
    * platform image to blit it. The DS_VM_BUFFER seems to be a little bit better, however it duplicates the necessary
    * memory even more, which is often the source of performance problems on android in java. The
    * DS_PLATFORM_IMAGE needs a conversion into a VM buffer, plus the copy into another buffer seems to be unavoidable
    * as we see. The DS_PLATFORM_IMAGE performs bad on {@link #lockData()} within specific pixel enumeration and on
    * blits into another.
    * 
    * @return
    */
   int getDataSource();

   /**
    * Now allow access to the pixels. Theoretically as long as you not have the
    * :{@link #unlockData(ByteBuffer)}, your {@link ByteBuffer} is invalid. Practically you should avoid this
    * interface as its most often quiet inefficient, especially in conjunction with the {@link #getDataSource()} values.
    */
   ByteBuffer lockData();

   /**
    * After you locked your platform image and got the raw pixel data, you better return it immediately.
    * 
    * @param data
    */
   void unlockData(ByteBuffer data);

   boolean isDestroyed();

   /**
    * Destroy means send recycle to the recycler.
    */
   void destroy();

   /**
    * Interface fields are implicitly static and final, so these are constants even without the
    * keyword. Only 0, 1 and 2 have a Colorspace entry.
    */
   public static int CS_RGBA_8888 = 1;
   public static int CS_PRE_RGBA_8888 = 0;
   public static int CS_ARGB_8888 = 2;
   public static int CS_YUV_420_888 = 35;
   public static int CS_YUV_888 = 20;
   public static int CS_YUV420_NV21 = 40;

   /**
    * A helper class for defined constants for the {@link IBitmap#getColorSpace()} method.
    */
   public enum Colorspace
   {
      /**
       * Covers only the three RGBA/ARGB spaces; the YUV constants have no enum value.
       */
      RGBA_8888(CS_RGBA_8888), PRE_RGBA_8888(CS_PRE_RGBA_8888), ARGB_8888(CS_ARGB_8888);

      private final int id;

      private Colorspace(int id)
      {
         this.id = id;
      }

      public int getId()
      {
         return id;
      }

      /**
       * The case labels repeat the CS_ values as literals, so a change to a CS_ constant must be
       * made here too. Any other id, including the YUV ones, throws NotYetImplementedException;
       * the result is never null.
       */
      public static Colorspace getColorspace(int id)
      {
         Colorspace colorspace = null;
         switch (id)
         {
            case 0:
               colorspace = PRE_RGBA_8888;
               break;
            case 1:
               colorspace = RGBA_8888;
               break;
            case 2:
               colorspace = ARGB_8888;
               break;
            default:
               throw new NotYetImplementedException();
         }

         return colorspace;
      }
   }
}
