/*
 * Holds four public int edges that callers read and write directly; set assigns all four at once.
 */
package de.brilaro.core.graphics;

/**
 * An integer rectangle given by its edges, like android.graphics.Rect: right and bottom lie
 * outside it.
 */
public class Rect
{
   public int left;
   public int top;
   public int right;
   public int bottom;

   /**
    * Leaves all four edges at zero.
    */
   public Rect()
   {
   }

   public Rect(int left, int top, int right, int bottom)
   {
      set(left, top, right, bottom);
   }

   public void set(int left, int top, int right, int bottom)
   {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
   }

   @Override
   public String toString()
   {
      // Example: new Rect(0, 0, 10, 5) prints as Rect(0, 0 - 10, 5).
      return "Rect(" + left + ", " + top + " - " + right + ", " + bottom + ")";
   }
}
