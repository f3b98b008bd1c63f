/*
 * Converts pixels between the color spaces of two IBitmaps that have equal width and height.
 * convert checks the sizes and dispatches, and it handles only an NV21 source with a plain or
 * premultiplied RGBA 8888 target. The two conversion routines lock the source and then the
 * destination, unlock them in finally blocks, and write four bytes per pixel with alpha fixed at
 * 255. clip bounds the integer results to a byte.
 */
package de.brilaro.graphics.base;

import de.brilaro.graphics.IBitmap;

import java.nio.ByteBuffer;

public class Convert
{

   private Convert()
   {

   }

   /**
    * Writes use absolute indices up to width*height*4, so the destination buffer needs at least
    * that many bytes from index zero.
    */
   public static final void convert(IBitmap src, IBitmap dst)
   {
      if (src.getWidth() != dst.getWidth())
         throw new IllegalArgumentException("src and dst width needs to be the same: " + src.getWidth() + " vs "
                  + dst.getWidth());

      if (src.getHeight() != dst.getHeight())
         throw new IllegalArgumentException("src and dst height needs to be the same: " + src.getHeight() + " vs "
                  + dst.getHeight());

      // Premultiplied and plain RGBA can share one path because, with alpha fixed at 255,
      // premultiplying leaves every channel unchanged.
      if (src.getColorSpace() == IBitmap.CS_YUV420_NV21 && (dst.getColorSpace() == IBitmap.CS_RGBA_8888
               || dst.getColorSpace() == IBitmap.CS_PRE_RGBA_8888))
      {
         YUV420P2_To_RGBA8888(src, dst);
      }
      else
      {
         throw new RuntimeException("unsupported conversion " + src.getColorSpace() + "=>" + dst.getColorSpace());
      }
   }

   /**
    * Reads a full-resolution Y plane followed by an interleaved chroma plane where each 2x2 pixel
    * block shares one V,U byte pair, and converts with coefficients scaled by 1024.
    */
   static void YUV420_To_RGBA8888(IBitmap src, IBitmap dst)
   {
      ByteBuffer bSrc = src.lockData();
      try
      {
         // The destination is locked inside the source's try block, so the source is still
         // unlocked if locking the destination throws.
         ByteBuffer bDst = dst.lockData();
         try
         {

            int h = src.getHeight();
            int w = src.getWidth();
            int size = h * w;
            int pY = 0;
            // Chroma starts directly after the w*h luma bytes.
            int pUV = pY + size;

            for (int i = 0; i < h; i++)
            {

               for (int j = 0; j < w; j++)
               {

                  int nY = bSrc.get(i * w + pY + j) & 0xff;

                  // Example: with w=8 and h=4, the pixel at i=3, j=5 reads V at 1*8+32+4=44 and U
                  // at 45.
                  int nV = bSrc.get((i / 2) * w + pUV + (j / 2 * 2)) & 0xff;
                  int nU = bSrc.get((i / 2) * w + pUV + (j / 2 * 2) + 1) & 0xff;

                  // remove the offsets of the luma and chroma values
                  nY = nY - 16;
                  nU = nU - 128;
                  nV = nV - 128;

                  // Luma below 16 is clamped to zero so the luma term never goes negative.
                  if (nY < 0)
                     nY = 0;

                  // precise calculation, range from 0 to 1024*256
                  int nB = (int) (nY * 1192 + nU * 2066);
                  // The coefficients are the usual conversion factors times 1024; for example,
                  // 1192/1024 is about 1.164 for luma.
                  int nG = (int) (nY * 1192 - nV * 833 - nU * 400);
                  int nR = (int) (nY * 1192 + nV * 1634);

                  // need rgb value form 0 to 256
                  nR = Math.min(262143, Math.max(0, nR));
                  nG = Math.min(262143, Math.max(0, nG));
                  nB = Math.min(262143, Math.max(0, nB));
                  // fill rgb value
                  nR = (nR >> 10) & 0xff;
                  // After clamping to 0..262143 (18 bits), shifting right by 10 leaves 0..255; for
                  // example, nY=219 with zero chroma gives 261048, which shifts to 254.
                  nG = (nG >> 10) & 0xff;
                  nB = (nB >> 10) & 0xff;

                  // The output is packed RGBA in row order and fully opaque.
                  int dstPos = (i * w + j) * 4;
                  bDst.put(dstPos, (byte) nR);
                  bDst.put(dstPos + 1, (byte) nG);
                  bDst.put(dstPos + 2, (byte) nB);
                  bDst.put(dstPos + 3, (byte) 0xFF);
               }
            }
         }
         finally
         {
            dst.unlockData(bDst);
         }
      }
      finally
      {
         src.unlockData(bSrc);
      }
   }

   /**
    * Uses the same NV21 layout as the method above, but with coefficients scaled by 256, +128
    * rounding before the shift, and clip applied afterwards.
    */
   static void YUV420P2_To_RGBA8888(IBitmap src, IBitmap dst)
   {

      ByteBuffer bSrc = src.lockData();
      try
      {
         ByteBuffer bDst = dst.lockData();
         try
         {
            int width = src.getWidth();
            int height = src.getHeight();

            // The chroma offset equals the luma size, and both strides equal the width, so rows
            // are assumed to have no padding.
            int srcUV = src.getWidth() * src.getHeight();
            int stride = src.getWidth();
            int strideUV = src.getWidth();

            for (int line = 0; line < height; line++)
            {
               for (int x = 0; x < width; x++)
               {
                  // get unsigned byte and convert into int
                  int C = (bSrc.get((line) * stride + x + 0) & 0xff) - 16;

                  // interleaved chroma plane below the luma plane: V at even, U at odd offsets
                  int srcPosUV = (line / 2) * strideUV + (x / 2) * 2;
                  int D = (bSrc.get(srcUV + srcPosUV + 1) & 0xff) - 128;
                  int E = (bSrc.get(srcUV + srcPosUV + 0) & 0xff) - 128;

                  int dstPos = (line * width + x) * 4;
                  // Example: C=219 (Y=235) with D=E=0 gives (65262+128)>>8 = 255.
                  byte r = (byte) clip((298 * C + 409 * E + 128) >> 8);
                  byte g = (byte) clip((298 * C - 100 * D - 208 * E + 128) >> 8);
                  byte b = (byte) clip((298 * C + 516 * D + 128) >> 8);
                  byte a = (byte) (0xFF);

                  bDst.put(dstPos, r);
                  bDst.put(dstPos + 1, g);
                  bDst.put(dstPos + 2, b);
                  bDst.put(dstPos + 3, a);
               }
            }
         }
         finally
         {
            dst.unlockData(bDst);
         }
      }
      finally
      {
         src.unlockData(bSrc);
      }

   }

   /**
    * Saturates to 0..255 so the byte cast keeps the intended unsigned value; for example, 300
    * becomes 255 instead of wrapping to 44.
    */
   static int clip(int vv)
   {
      if (vv < 0)
      {
         vv = 0;
      }
      else if (vv > 255)
      {
         vv = 255;
      }
      return vv;
   }
}
