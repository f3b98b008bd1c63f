/*
 * Keeps a rectangle as four corner points in one float array, with x at even and y at odd indices.
 * After mapRect runs a Matrix3f over them, the shape can still be tested for overlap or boxed even
 * when rotated or skewed. Axis-aligned rectangles are loaded with set, intersection tests go
 * through UtilMath.areRectsColliding, and getBoundingBox gives the enclosing axis-aligned box. The
 * static reset and enlargeToContain pair builds a union box: reset a RectF once, then enlarge it
 * with each rectangle.
 */
package de.brilaro.core.graphics;

import de.brilaro.core.math.Matrix3f;
import de.brilaro.core.math.UtilMath;

/**
 * A rectangle described by its 4 corner points, so it can still be described after an affine transformation
 * 
 */
public class RectPointsF
{
   public static final int           TOP_LEFT_X  = 0;
   public static final int           TOP_LEFT_Y  = 1;
   public static final int           TOP_RIGHT_X = 2;
   public static final int           TOP_RIGHT_Y = 3;
   public static final int           BOT_LEFT_X  = 4;
   public static final int           BOT_LEFT_Y  = 5;
   public static final int           BOT_RIGHT_X = 6;
   public static final int           BOT_RIGHT_Y = 7;
   /**
    * Corner order is top-left, top-right, bottom-left, bottom-right; the index constants address
    * it, and set, getBoundingBox and toString depend on it.
    */
   public float[]                    coordinates = new float[8];

   /** Just used for this class, not shareable with outside class */
   private static final RectPointsF  sTmp        = new RectPointsF();

   public RectPointsF()
   {

   }

   public RectPointsF(final RectF rect)
   {
      set(rect);
   }

   public void set(final RectPointsF rect)
   {
      // Copies the values, so later changes to either object do not affect the other.
      System.arraycopy(rect.coordinates, 0, coordinates, 0, 8);
   }

   public void mapRect(final Matrix3f matrix)
   {
      matrix.mapPoints(coordinates);
   }

   public void set(final RectF rect)
   {
      coordinates[TOP_LEFT_X] = rect.left;
      coordinates[TOP_LEFT_Y] = rect.top;
      coordinates[TOP_RIGHT_X] = rect.right;
      coordinates[TOP_RIGHT_Y] = rect.top;
      coordinates[BOT_LEFT_X] = rect.left;
      coordinates[BOT_LEFT_Y] = rect.bottom;
      coordinates[BOT_RIGHT_X] = rect.right;
      coordinates[BOT_RIGHT_Y] = rect.bottom;
   }

   public void set(final Rect rect)
   {
      coordinates[TOP_LEFT_X] = rect.left;
      coordinates[TOP_LEFT_Y] = rect.top;
      coordinates[TOP_RIGHT_X] = rect.right;
      coordinates[TOP_RIGHT_Y] = rect.top;
      coordinates[BOT_LEFT_X] = rect.left;
      coordinates[BOT_LEFT_Y] = rect.bottom;
      coordinates[BOT_RIGHT_X] = rect.right;
      coordinates[BOT_RIGHT_Y] = rect.bottom;
   }

   public boolean intersects(final RectF rect)
   {
      // sTmp is one instance shared across all objects, so it is filled and read under the class
      // lock to keep concurrent callers from overwriting each other's corners.
      synchronized (RectPointsF.class)
      {
         sTmp.set(rect);

         return UtilMath.areRectsColliding(coordinates, sTmp.coordinates);
      }
   }

   public boolean intersects(final Rect rect)
   {
      synchronized (RectPointsF.class)
      {
         sTmp.set(rect);

         return UtilMath.areRectsColliding(coordinates, sTmp.coordinates);
      }
   }

   public boolean intersects(final RectPointsF rect)
   {
      return UtilMath.areRectsColliding(coordinates, rect.coordinates);
   }
   
   /**
    * Enlarges toEnlarge so that it also contains other
    */
   public static void enlargeToContain(final RectF toEnlarge, final RectF other)
   {
      if (other.left < toEnlarge.left)
         toEnlarge.left = other.left;
      if (other.top < toEnlarge.top)
         toEnlarge.top = other.top;
      if (other.right > toEnlarge.right)
         toEnlarge.right = other.right;
      if (other.bottom > toEnlarge.bottom)
         toEnlarge.bottom = other.bottom;
   }
   
   public static void reset(RectF rect)
   {
      // Top and left start at the largest float and bottom and right at the smallest, so the
      // first enlargeToContain replaces them.
      rect.top = Float.MAX_VALUE;
      // -Float.MAX_VALUE rather than Float.MIN_VALUE, which is the smallest positive float and
      // would lose against negative coordinates.
      rect.bottom = -Float.MAX_VALUE;
      rect.left = Float.MAX_VALUE;
      rect.right = -Float.MAX_VALUE;
   }

   public void getBoundingBox(RectF rect)
   {
      float minY = Float.MAX_VALUE;
      float maxY = -Float.MAX_VALUE;

      // Odd indices are the y values; e.g. corners (1,0), (2,1), (0,1), (1,2) give y from 0 to 2
      // here and x from 0 to 2 in the loop below.
      for (int i = 1; i < 8; i += 2)
      {
         if (minY > coordinates[i])
            minY = coordinates[i];
         if (maxY < coordinates[i])
            maxY = coordinates[i];
      }

      float minX = Float.MAX_VALUE;
      float maxX = -Float.MAX_VALUE;

      for (int i = 0; i < 8; i += 2)
      {
         if (minX > coordinates[i])
            minX = coordinates[i];
         if (maxX < coordinates[i])
            maxX = coordinates[i];
      }

      rect.set(minX, minY, maxX, maxY);
   }
   
   @Override
   public String toString()
   {
      return "top_left: " + coordinates[0] + "|" + coordinates[1] + "top_right: " + coordinates[2] + "|"
            + coordinates[3] + "bot_left: " + coordinates[4] + "|" + coordinates[5] + "bot_right: " + coordinates[6]
            + "|" + coordinates[7];
   }
}
