/*
 * Holds a 2D affine transform as nine floats and applies it in place to arrays of interleaved x,y
 * coordinates; the bottom row is never read, so only the first six values affect mapping.
 */
package de.brilaro.core.math;

/**
 * A 3x3 matrix for affine 2D transformations, row-major: x' = v0*x + v1*y + v2 and
 * y' = v3*x + v4*y + v5 (the last row is 0 0 1).
 */
public class Matrix3f
{
   private final float[] values = new float[9];

   /**
    * The identity.
    */
   public Matrix3f()
   {
      values[0] = values[4] = values[8] = 1;
   }

   /**
    * @param values 9 values, row-major
    */
   public Matrix3f(float[] values)
   {
      // Copies the first nine values, so later changes to the caller's array do not reach the
      // matrix; an array shorter than nine throws.
      System.arraycopy(values, 0, this.values, 0, 9);
   }

   /**
    * Maps the x,y pairs of the array in place.
    */
   public void mapPoints(float[] pts)
   {
      final float[] v = values;
      // The i + 1 bound skips a trailing odd value, so an array of 5 floats maps two points and
      // leaves the last float as it was.
      for (int i = 0; i + 1 < pts.length; i += 2)
      {
         // x and y are both read before either is written, because each output uses both inputs.
         final float x = pts[i];
         final float y = pts[i + 1];
         pts[i] = v[0] * x + v[1] * y + v[2];
         pts[i + 1] = v[3] * x + v[4] * y + v[5];
      }
   }
}
