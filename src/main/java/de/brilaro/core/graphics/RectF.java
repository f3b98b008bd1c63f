/*
 * Holds four public float edges that callers read and write directly; set assigns all four at
 * once.
 */
package de.brilaro.core.graphics;

/**
 * A float rectangle given by its edges, like android.graphics.RectF.
 */
public class RectF
{
   public float left;
   public float top;
   public float right;
   public float bottom;

   public RectF()
   {
   }

   public RectF(float left, float top, float right, float bottom)
   {
      set(left, top, right, bottom);
   }

   public void set(float left, float top, float right, float bottom)
   {
      // No check on order, so a left greater than right is stored as given.
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
   }

   @Override
   public String toString()
   {
      // Example: new RectF(1, 2, 3, 4) prints as RectF(1.0, 2.0 - 3.0, 4.0).
      return "RectF(" + left + ", " + top + " - " + right + ", " + bottom + ")";
   }
}
