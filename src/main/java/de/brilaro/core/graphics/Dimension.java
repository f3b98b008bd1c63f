package de.brilaro.core.graphics;

import java.io.Serializable;

/**
 * a data object to describe width and height
 * 
 */
public final class Dimension implements Serializable
{
   private static final long serialVersionUID = -7795712636170678023L;
   private final int height;
   private final int width;

   /**
    * No validation is done. With a zero edge, the float divisions in the scale methods yield
    * Infinity or NaN.
    */
   public Dimension(final int width, final int height)
   {
      this.width = width;
      this.height = height;
   }

   /**
    * first param
    */
   public int getWidth()
   {
      return width;
   }

   /**
    * second param
    */
   public int getHeight()
   {
      return height;
   }

   public Dimension scale(final ScaleOptions options)
   {
      return calculateSize(this, options);
   }

   /**
    * The int product overflows for large sizes, e.g. 50000 x 50000.
    */
   public int getPixel()
   {
      return width * height;
   }

   /**
    * Gives the factor that turns this width into the other's, e.g. 100 to 250 gives 2.5.
    */
   public float getScaleWidth(Dimension other)
   {
      return other.getWidth() / (float) width;
   }

   public float getScaleHeight(Dimension other)
   {
      return other.getHeight() / (float) height;
   }

   @Override
   public int hashCode()
   {
      final int prime = 31;
      int result = 1;
      result = prime * result + height;
      result = prime * result + width;
      return result;
   }

   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      // Compares exact classes. The class is final, so this behaves like instanceof.
      if (getClass() != obj.getClass())
         return false;
      Dimension other = (Dimension) obj;
      if (height != other.height)
         return false;
      if (width != other.width)
         return false;
      return true;
   }

   @Override
   public String toString()
   {
      StringBuilder builder = new StringBuilder();
      builder.append("Dimension [width=");
      builder.append(width);
      builder.append(", height=");
      builder.append(height);
      builder.append("]");
      return builder.toString();
   }

   /**
    * options and its scale must be non-null. A switch on a null enum throws NullPointerException,
    * and the deprecated int constructors can leave scale null.
    */
   public static final Dimension calculateSize(final Dimension in, final ScaleOptions options)
   {
      final int outWidth;
      final int outHeight;
      final double outScaleX;
      final double outScaleY;
      switch (options.getScale())
      {
         case SCALE_NONE:
         {
            // no change
            outScaleX = 1;
            outScaleY = 1;
            outWidth = in.getWidth();
            outHeight = in.getHeight();
            break;
         }
         case SCALE_FIT_INSIDE:
         {
            // used to fit within specified x and y values
            outScaleX = outScaleY = Math.min((float) options.x / (float) in.getWidth(), (float) options.y
                  / (float) in.getHeight());
            // The int cast truncates, so an edge can land one pixel under the target.
            outWidth = (int) (in.getWidth() * outScaleX);
            outHeight = (int) (in.getHeight() * outScaleY);
            break;
         }
         case SCALE_FIT_INSIDE_ROTATE:
         {
            // used to fit a rectangle within another one but also allowing rotation,
            // so the long and short edges of source and target are compared
            int ix = Math.max(in.getHeight(), in.getWidth());
            int iy = Math.min(in.getHeight(), in.getWidth());
            int ox = (int) Math.max(options.x, options.y);
            int oy = (int) Math.min(options.x, options.y);
            // same calculation as for SCALE_FIT_INSIDE, just with the sorted edge values

            outScaleX = outScaleY = Math.min((float) ox / (float) ix, (float) oy / (float) iy);
            outWidth = (int) (in.getWidth() * outScaleX);
            outHeight = (int) (in.getHeight() * outScaleY);
            break;
         }
         case SCALE_STRETCH:
         {
            // used to stretch it
            outWidth = (int) options.x;
            outHeight = (int) options.y;
            outScaleX = outWidth / (float) in.getWidth();
            outScaleY = outHeight / (float) in.getHeight();
            break;
         }
         case SCALE_CROP_INSIDE:
         {
            // scale to cover the given size completely
            outScaleX = outScaleY = Math.max((float) options.x / (float) in.getWidth(), (float) options.y
                  / (float) in.getHeight());

            outWidth = (int) (in.getWidth() * outScaleX);
            outHeight = (int) (in.getHeight() * outScaleY);
            break;
         }
         case SCALE_CUSTOM:
         {
            // manual scaling
            outScaleX = options.x;
            outScaleY = options.y;
            outWidth = (int) (in.getWidth() * outScaleX);
            outHeight = (int) (in.getHeight() * outScaleY);
            break;
         }
         case SCALE_MAXQUADRATIC:
         {
            // keep the w/h ratio but get max quadratic size
            outScaleX = outScaleY = Math.min((float) options.x / (float) in.getWidth(), (float) options.x
                  / (float) in.getHeight());
            outWidth = (int) (in.getWidth() * outScaleX);
            outHeight = (int) (in.getHeight() * outScaleY);
            break;
         }
         case SCALE_LONG_EDGE:
         {
            // the longest side shall get the given x value (keeping w/h ratio)
            int longest = Math.max(in.getHeight(), in.getWidth());
            // Example: 400x200 with x=100 gives 0.25 and 100x50.
            outScaleX = outScaleY = options.x / (float) longest;
            outWidth = (int) (in.getWidth() * outScaleX);
            outHeight = (int) (in.getHeight() * outScaleY);
            break;
         }
         case SCALE_SHORT_EDGE:
         {
            // the shortest side shall get the given x value (keeping w/h ratio)
            int shortest = Math.min(in.getHeight(), in.getWidth());
            // Example: 400x200 with x=100 gives 0.5 and 200x100.
            outScaleX = outScaleY = options.x / (float) shortest;
            outWidth = (int) (in.getWidth() * outScaleX);
            outHeight = (int) (in.getHeight() * outScaleY);
            break;
         }
         case SCALE_PIXEL:
         {
            // the amount of pixels shall get the target value (keeping w/h ratio)
            outScaleX = outScaleY = 1.0f / (float) Math.sqrt((float) (in.getHeight() * in.getWidth())
                  / (float) options.x);
            outWidth = (int) (in.getWidth() * outScaleX);
            outHeight = (int) (in.getHeight() * outScaleY);
            break;
         }
         case SCALE_BYTES_8888:
         {
            // the amount of memory in case of 32Bits (8888) shall get the target value
            // (keeping w/h ratio)
            outScaleX = outScaleY = 1.0f / (float) Math.sqrt((float) (in.getHeight() * in.getWidth() * 4)
                  / (float) options.x);
            outWidth = (int) (in.getWidth() * outScaleX);
            outHeight = (int) (in.getHeight() * outScaleY);
            break;
         }

         default:
         {
            // Reached by any Scale constant that has no case above.
            throw new RuntimeException("scaleMode is unkown " + options.getScale());
         }
      }

      int width = outWidth;
      int height = outHeight;
      // The source size is kept only when both edges would grow. Growing one edge while shrinking
      // the other passes through unchanged.
      if (!options.enlargementAllowed && in.getWidth() < width && in.getHeight() < height)
      {
         // enlarging the source is not allowed, keep its size
         width = in.getWidth();
         height = in.getHeight();
      }

      return new Dimension(width, height);
   }

}
