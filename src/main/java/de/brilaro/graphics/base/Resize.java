/*
 * Scales 32-bit-per-pixel images held in ByteBuffers, where each pixel is one int at byte offset
 * (row * width + column) * 4. All three routines set up the same way. They clear both buffers,
 * take the source-to-destination ratio per axis, map every destination pixel back to a source
 * coordinate (column loop outside, row loop inside), and write it with an absolute putInt. They
 * differ only in how that coordinate picks source pixels: blending four neighbours, rounding, or
 * truncating.
 */
package de.brilaro.graphics.base;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class Resize
{

  /**
   * Each destination pixel maps to source point (x_idx * wSrc/wDst, y_idx * hSrc/hDst) and is
   * blended from the two nearest columns and rows. clear() resets position and sets limit to
   * capacity, so the absolute getInt/putInt calls can reach any index; src must hold wSrc*hSrc*4
   * bytes and dst wDst*hDst*4.
   */
  public static void resize_bilinear_8888(ByteBuffer src, ByteBuffer dst, int wSrc, int hSrc, int wDst, int hDst)
  {
    ((Buffer) dst).clear();
    ((Buffer) src).clear();

    double wScaleFactor = (double) wSrc / wDst;
    double hScaleFactor = (double) hSrc / hDst;

    // Most right and bottom computed pixel coordinates
    int     maxX2 = (int) Math.floor((double) (wDst - 1) * wScaleFactor);
    int     maxY1 = (int) Math.floor((double) (hDst - 1) * hScaleFactor);

    log("resize_bilinear_8888...");
    long time = System.currentTimeMillis();
    for (int x_idx = 0; x_idx < wDst; x_idx++)
    {
      for (int y_idx = 0; y_idx < hDst; y_idx++)
      {
        int idx_dst = (y_idx * wDst + x_idx) * 4;
        // X coordinates
        double x = x_idx * wScaleFactor;
        // Y coordinates
        double y = y_idx * hScaleFactor;

        /**
         * Calculates the source pixel values for the bilinear interpolation
         * algorithm. Please note that we are interested in getting the
         * closest pixels to the current x,y coordinates.
         */
        int x1 = (int) x;
        // x1 and y2 are floors, x2 and y1 ceilings; for an integral coordinate both match and that
        // axis skips interpolation.
        int x2 = (int) Math.ceil(x);
        int y1 = (int) Math.ceil(y);
        int y2 = (int) y;

        // Only the ceiling can pass the last source pixel, and the clamp then drops it to the
        // floor: x = 3.5 gives x2 = 4, clamped to 3, so x1 == x2.
        x2 = Math.min(x2, maxX2);
        y1 = Math.min(y1, maxY1);

        int Q11 = src.getInt((y1 * wSrc + x1) * 4);
        int Q12 = src.getInt((y2 * wSrc + x1) * 4);
        int Q21 = src.getInt((y1 * wSrc + x2) * 4);
        int Q22 = src.getInt((y2 * wSrc + x2) * 4);

        // Calculation of color values:
        // R1 = x2 - x / x2 - x1 * Q11 + x - x1 / x2 - x1 * Q21
        // R2 = x2 - x / x2 - x1 * Q12 + x - x1 / x2 - x1 * Q22
        // P = y2 - y / y2 - y1 * R1 + y - y1 / y2 - y1 * R2

        int R1_r, R1_g, R1_b, R1_a, R2_r, R2_g, R2_b, R2_a;

        if (x1 == x2)
        {
          R1_r = (Q11 >>> 24);
          R1_g = (Q11 >> 16) & 0xFF;
          R1_b = (Q11 >> 8) & 0xFF;
          R1_a = (Q11) & 0xFF;
          R2_r = (Q12 >>> 24);
          R2_g = (Q12 >> 16) & 0xFF;
          R2_b = (Q12 >> 8) & 0xFF;
          R2_a = (Q12) & 0xFF;
        } else
        {
          // With x2 - x1 = 1 the weights sum to one: x = 2.25 takes 0.75 of column 2 and 0.25 of
          // column 3, and the cast truncates.
          R1_r = (int) (((x2 - x) / (x2 - x1)) * (Q11 >>> 24) + ((x - x1) / (x2 - x1)) * (Q21 >>> 24));
          R1_g = (int) (((x2 - x) / (x2 - x1)) * ((Q11 >> 16) & 0xFF) + ((x - x1) / (x2 - x1)) * ((Q21 >> 16) & 0xFF));
          R1_b = (int) (((x2 - x) / (x2 - x1)) * ((Q11 >> 8) & 0xFF) + ((x - x1) / (x2 - x1)) * ((Q21 >> 8) & 0xFF));
          R1_a = (int) (((x2 - x) / (x2 - x1)) * ((Q11) & 0xFF) + ((x - x1) / (x2 - x1)) * ((Q21) & 0xFF));
          R2_r = (int) (((x2 - x) / (x2 - x1)) * (Q12 >>> 24) + ((x - x1) / (x2 - x1)) * (Q22 >>> 24));
          R2_g = (int) (((x2 - x) / (x2 - x1)) * ((Q12 >> 16) & 0xFF) + ((x - x1) / (x2 - x1)) * ((Q22 >> 16) & 0xFF));
          R2_b = (int) (((x2 - x) / (x2 - x1)) * ((Q12 >> 8) & 0xFF) + ((x - x1) / (x2 - x1)) * ((Q22 >> 8) & 0xFF));
          R2_a = (int) (((x2 - x) / (x2 - x1)) * ((Q12) & 0xFF) + ((x - x1) / (x2 - x1)) * ((Q22) & 0xFF));
        }

        int P;

        if (y1 == y2)
        {
          P = ((R1_r << 24) | (R1_g << 16) | (R1_b << 8) | R1_a);
        } else
        {
          // Because y1 is the ceiling, y2 - y1 is -1 and the signs cancel: y = 2.25 gives y1 = 3,
          // y2 = 2, so R1 (row 3) weighs 0.25 and R2 (row 2) weighs 0.75.
          int P_r = (int) (((y2 - y) / (y2 - y1)) * R1_r + ((y - y1) / (y2 - y1)) * R2_r);
          int P_g = (int) (((y2 - y) / (y2 - y1)) * R1_g + ((y - y1) / (y2 - y1)) * R2_g);
          int P_b = (int) (((y2 - y) / (y2 - y1)) * R1_b + ((y - y1) / (y2 - y1)) * R2_b);
          int P_a = (int) (((y2 - y) / (y2 - y1)) * R1_a + ((y - y1) / (y2 - y1)) * R2_a);
          P = (P_r << 24) | (P_g << 16) | (P_b << 8) | P_a;
        }

        dst.putInt(idx_dst, P);
      }
    }

    log(Resize.class.getName() + "####### Bilinear Interpolation - Duration in ms: " + (System.currentTimeMillis() - time));

  }

  private static void log(String s)
  {
    System.out.println(s);
  }

  /**
   * Rounds the scaled coordinate and copies the source int unchanged. Rounding can reach one past
   * the last pixel, hence the clamp: wSrc 4, wDst 8, x_idx 7 gives round(3.5) = 4, clamped to 3.
   */
  public static void resize_nearestNeighbor_8888(ByteBuffer src, ByteBuffer dst, int wSrc, int hSrc, int wDst, int hDst)
  {
    ((Buffer) dst).clear();
    ((Buffer) src).clear();

    double wScaleFactor = (double) wSrc / wDst;
    double hScaleFactor = (double) hSrc / hDst;
    int maxX2 = (int) Math.floor((double) (wDst - 1) * wScaleFactor);
    int maxY1 = (int) Math.floor((double) (hDst - 1) * hScaleFactor);
    System.currentTimeMillis();
    for (int x_idx = 0; x_idx < wDst; x_idx++)
    {
      for (int y_idx = 0; y_idx < hDst; y_idx++)
      {
        int idx_dst = (y_idx * wDst + x_idx) * 4;
        int x = (int) Math.round((double) x_idx * wScaleFactor);
        int y = (int) Math.round((double) y_idx * hScaleFactor);
        x = Math.min(x, maxX2);
        y = Math.min(y, maxY1);
        int P = src.getInt((y * wSrc + x) * 4);
        dst.putInt(idx_dst, P);
      }
    }
  }

  /**
   * Truncation picks the upper-left source pixel of each cell and needs no clamp, since x_idx *
   * wSrc/wDst stays below wSrc: with wSrc 10 and wDst 4, x_idx 3 maps to 7.5, so column 7.
   */
  public static void resize_pixelUpLeft_8888(ByteBuffer src, ByteBuffer dst, int wSrc, int hSrc, int wDst, int hDst)
  {
    ((Buffer) dst).clear();
    ((Buffer) src).clear();

    double wScaleFactor = (double) wSrc / wDst;
    double hScaleFactor = (double) hSrc / hDst;

    System.currentTimeMillis();
    for (int x_idx = 0; x_idx < wDst; x_idx++)
    {
      for (int y_idx = 0; y_idx < hDst; y_idx++)
      {
        int idx_dst = (y_idx * wDst + x_idx) * 4;
        int x = (int) ((double) x_idx * wScaleFactor);
        int y = (int) ((double) y_idx * hScaleFactor);
        int P = src.getInt((y * wSrc + x) * 4);
        dst.putInt(idx_dst, P);
      }
    }
  }
}
