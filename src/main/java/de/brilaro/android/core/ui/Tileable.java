/*
 * Static helpers that draw a bitmap into a canvas rectangle, either stretched or tiled on each
 * axis independently. The Sloppy variants repeat whole tiles until they pass the edge, so the last
 * row or column can spill past right or bottom. The Exactly variants tile up to the largest whole
 * multiple of the tile size and fill the rest with a cropped part of the bitmap taken from its
 * top-left. All methods share three static Rects, so concurrent calls would overwrite each other's
 * rectangles.
 */
package de.brilaro.android.core.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws a bitmap tiled or stretched into a rectangle, similar to a CSS background-image
 *
 */
public class Tileable
{
   /**
    * Scratch rectangles reused by every call.
    */
   private static Rect mSrcH = new Rect();
   private static Rect mSrcV = new Rect();
   private static Rect mDst = new Rect();

   /**
    * Scales the whole bitmap into the target rectangle, ignoring its aspect ratio.
    */
   public static void stretchHorStretchVer(Bitmap bmp, Canvas c, int left, int top, int right, int bottom, Paint p)
   {
      mSrcH.set(0, 0, bmp.getWidth(), bmp.getHeight());
      mDst.set(left, top, right, bottom);
      c.drawBitmap(bmp, mSrcH, mDst, p);
   }
   /**
    * Example with a 30 px wide bitmap, left 0 and right 100: tiles start at 0, 30, 60 and 90, and
    * the last one covers 90 to 120, spilling 20 px past the right edge.
    */
   public static void tileHorVerSloppy(Bitmap bmp, Canvas c, int left, int top, int right, int bottom, Paint p)
   {
      int w = bmp.getWidth();
      int h = bmp.getHeight();
      for (int l = left; l < right; l += w)
      {
         for (int t = top; t < bottom; t += h)
         {
            c.drawBitmap(bmp, l, t, p);
         }
      }
   }

   public static void tileHorVerExactly(Bitmap bmp, Canvas c, int left, int top, int right, int bottom, Paint p)
   {

      int w = bmp.getWidth();
      int h = bmp.getHeight();

      int l = left;
      // Remainders of the width and height; the bitmap size must be nonzero. Example: width 100
      // with w 30 gives rw 10 and r 90, so whole tiles cover 0 to 90 and a 10 px column remains.
      // When the size is an exact multiple, the remainder draws have zero size.
      int rw = (right - left) % w;
      int rh = (bottom - top) % h;

      int r = right - rw;
      int b = bottom - rh;

      // prepare source layout for dst
      mSrcH.set(0, 0, rw, h);
      mSrcV.set(0, 0, w, rh);
      mDst.set(0, 0, rw, rh);

      // draw main body
      int t;
      for (; l < r; l += w)
      {
         for (t = top; t < b; t += h)
         {
            c.drawBitmap(bmp, l, t, p);
         }

      }

      // draw horizontal remainder
      t = top;
      // After the body loop l equals r, because it stepped by w from left and r - left is a
      // multiple of w.
      mDst.set(l, t, l + rw, t + h);
      for (; t < b; t += h)
      {
         mDst.offsetTo(l, t);
         c.drawBitmap(bmp, mSrcH, mDst, p);
      }
      
   // draw vertical remainder
      l = left;
      // After the column loop t equals b, so the remainder row sits just below the whole tiles.
      mDst.set(l, t, l+w, t+rh);
      for (; l < r; l += w)
      {
         mDst.offsetTo(l, t);
         c.drawBitmap(bmp, mSrcV, mDst, p);
      }

      // draw corner remainder
      mSrcH.set(0, 0, rw, rh);
      // The corner at (r, b) gets the rw by rh top-left crop of the bitmap.
      mDst.set(l, t, l + rw, t + rh);
      c.drawBitmap(bmp, mSrcH, mDst, p);

   }

   /**
    * Tiles the bitmap horizontally and stretches it vertically to the full height
    */
   public static void  tileHorSloppyStretchVer(final Bitmap bmp, final Canvas c, int left, int top, int right, int bottom, Paint p)
   {
      // Every column keeps the bitmap's own width and is scaled to the full rectangle height; the
      // last column may spill past right.
      int w = bmp.getWidth();
      int h = bottom - top;
      int l = left;
      int t = top;
      mSrcH.set(0, 0, w, bmp.getHeight());

      mDst.set(0, 0, w, h);
      for (; l < right; l+=w)
      {
         mDst.offsetTo(l, t);
         c.drawBitmap(bmp, mSrcH, mDst, p);
      }
   }

   /**
    * Every row is stretched to the full width and keeps the bitmap's height; the last row may
    * spill past bottom.
    */
   public static void  stretchHorTileVerSloppy(final Bitmap bmp, final Canvas c, int left, int top, int right, int bottom, Paint p)
   {
      int w = right - left;
      int h = bmp.getHeight();
      int l = left;
      int t = top;
      mSrcH.set(0, 0, bmp.getWidth(), h);
      mDst.set(0, 0, w, h);
      for (; t  < bottom; t += h)
      {
         mDst.offsetTo(l, t);
         c.drawBitmap(bmp, mSrcH, mDst, p);
      }
   }

   public static void stretchHorTileVerExactly(Bitmap bmp, Canvas c, int left, int top, int right, int bottom, Paint p)
   {
      int w = right - left;
      int h = bmp.getHeight();
      int l = left;
      int t = top;
      // Example: height 100 with a 30 px bitmap gives bh 10 and b 90, so rows land at 0, 30 and
      // 60, and a 10 px strip at 90 is drawn from the bitmap's top 10 rows.
      int bh = (bottom - top) % h;

      int b = bottom - bh;
      mSrcH.set(0, 0, bmp.getWidth(), h);
      mDst.set(0, 0, w, h);
      for (; t  < b; t += h)
      {
         mDst.offsetTo(l, t);
         c.drawBitmap(bmp, mSrcH, mDst, p);
      }

      // vertical remainder

      mSrcH.set(0, 0, bmp.getWidth(), bh);
      mDst.set(l, t, l + w, t+bh);
      c.drawBitmap(bmp, mSrcH, mDst, p);


   }

   public static void tileHorExactlyStretchVer(Bitmap bmp, Canvas c, int left, int top, int right, int bottom, Paint p)
   {
      int w = bmp.getWidth();
      int h = bottom - top;
      int l = left;
      int t = top;
      // The horizontal mirror of stretchHorTileVerExactly: whole columns up to r, then the rw-wide
      // left crop of the bitmap, all stretched to the full height.
      int rw = (right - left) % w;
      int r = right - rw;

      mSrcH.set(0, 0, w, bmp.getHeight());
      mDst.set(0, 0, w, h);
      for (; l < r; l+=w)
      {
         mDst.offsetTo(l, t);
         c.drawBitmap(bmp, mSrcH, mDst, p);
      }

      // horizontal remainder

      mSrcH.set(0, 0, rw, bmp.getHeight());
      mDst.set(l, t, l + rw, t + h);
      c.drawBitmap(bmp, mSrcH, mDst, p);
   }


}
