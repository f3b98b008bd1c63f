/*
 * Applies a 3x3 convolution to a bitmap of four bytes per pixel. The kernel, divisor and offset
 * live in a ConvolutionMatrix filled by setAll or applyConfig. computeConvolution3x3 locks both
 * bitmaps, writes each result byte into dst and unlocks them in reverse order.
 */
package de.brilaro.graphics.base;

import de.brilaro.graphics.IBitmap;

import java.nio.ByteBuffer;

/**
 * A square convolution kernel: each colour channel becomes (sum of kernel * neighbours) / Factor +
 * Offset, clamped to 0..255; alpha is kept.
 */
public class ConvolutionMatrix
{
   /**
    * Indexed [row][column]; computeConvolution3x3 reads only the first three rows and columns, so
    * it needs a size of at least 3.
    */
   public double[][] Matrix;
   /**
    * Divisor of the sum: a kernel of nine 1s with Factor 9 averages the neighbourhood.
    */
   public double     Factor = 1;
   public double     Offset = 0;

   public ConvolutionMatrix(int size)
   {
      Matrix = new double[size][size];
   }

   public void setAll(double value)
   {
      for (double[] row : Matrix)
      {
         java.util.Arrays.fill(row, value);
      }
   }

   public void applyConfig(double[][] config)
   {
      for (int y = 0; y < Matrix.length; y++)
      {
         // config needs at least as many rows as Matrix, each at least as long as a Matrix row;
         // extra entries are ignored.
         System.arraycopy(config[y], 0, Matrix[y], 0, Matrix[y].length);
      }
   }

   /**
    * Convolves the 4 byte pixels of src into dst of the same size. The pixels of the outer rows and
    * columns, which lack neighbours, are copied unchanged. Returns -1 like the other effects.
    */
   public static int computeConvolution3x3(IBitmap src, IBitmap dst, ConvolutionMatrix matrix)
   {
      final int w = src.getWidth();
      final int h = src.getHeight();
      // the alpha byte leads in ARGB and trails in the RGBA spaces
      final int alpha = src.getColorSpace() == IBitmap.CS_ARGB_8888 ? 0 : 3;
      final ByteBuffer bSrc = src.lockData();
      try
      {
         final ByteBuffer bDst = dst.lockData();
         try
         {
            for (int y = 0; y < h; y++)
            {
               for (int x = 0; x < w; x++)
               {
                  // Byte offset of the pixel in rows packed without padding: x 2, y 1 in a 10-wide
                  // image gives (10 + 2) * 4 = 48.
                  final int pi = (y * w + x) * 4;
                  // In a 3x3 image only the centre pixel is convolved; with a width or height
                  // below 3 every pixel is copied.
                  final boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                  for (int c = 0; c < 4; c++)
                  {
                     if (edge || c == alpha)
                     {
                        bDst.put(pi + c, bSrc.get(pi + c));
                        continue;
                     }
                     double sum = 0;
                     for (int j = 0; j < 3; j++)
                     {
                        for (int i = 0; i < 3; i++)
                        {
                           // Cell [j][i] weights the neighbour j - 1 rows and i - 1 columns away;
                           // the mask reads each byte as 0 to 255.
                           sum += matrix.Matrix[j][i] * (bSrc.get(((y + j - 1) * w + x + i - 1) * 4 + c) & 0xFF);
                        }
                     }
                     // Offset is added after the division, and the cast drops the fraction toward
                     // zero before clamping, so -0.5 becomes 0 and 255.9 becomes 255.
                     final int v = (int) (sum / matrix.Factor + matrix.Offset);
                     bDst.put(pi + c, (byte) Math.max(0, Math.min(255, v)));
                  }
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
      return -1;
   }
}
