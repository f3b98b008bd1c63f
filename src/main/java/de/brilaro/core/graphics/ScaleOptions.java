package de.brilaro.core.graphics;

import java.io.Serializable;

/**
 * Fields are package-private so Dimension.calculateSize reads them directly.
 */
public class ScaleOptions implements Serializable
{
   private static final long serialVersionUID = 690618988181054540L;

   public enum Scale
   {
      /** no change */
      SCALE_NONE(-1),
      /** scale to fit inside */
      SCALE_FIT_INSIDE(0),
      /** ignore aspect ratio and just scale and stretch */
      SCALE_STRETCH(1),
      /** specify the size of the longest edge, keeping the aspect ratio */
      SCALE_LONG_EDGE(2),
      /** specify the size of the shortest edge, keeping the aspect ratio */
      SCALE_SHORT_EDGE(3),
      /** specify exactly how many pixels are the target size */
      SCALE_PIXEL(4),
      /** set the given dimensions as the maximum for any edge, i.e. a quadratic scale to fit inside */
      SCALE_MAXQUADRATIC(5),
      /**
       * choose max/min for the parameters, which leads to little scaling and perhaps rotation
       */
      SCALE_FIT_INSIDE_ROTATE(6),
      /**
       * specify how much memory our target size shall need having 4 bytes per pixel (8888)
       */
      SCALE_BYTES_8888(7),
      /**
       * scale to fill the given sizes, but crop it if neccessary to be inside the dimensions
       */
      SCALE_CROP_INSIDE(8),
      /**
       * manual scaling using factors for x and y
       */
      SCALE_CUSTOM(9);

      /**
       * Cached so fromMode does not copy the array on each lookup.
       */
      private static final Scale[] values = Scale.values();

      private final int            mode;

      Scale(final int mode)
      {
         this.mode = mode;
      }

      public int getMode()
      {
         return mode;
      }

      /**
       * An unknown mode returns null.
       */
      public static Scale fromMode(final int mode)
      {
         for (Scale s : values)
         {
            if (s.mode == mode)
            {
               return s;
            }
         }
         return null;
      }
   }

   /** no change */
   @Deprecated
   public static final int           SCALE_NONE             = -1;
   /** scale to fit inside */
   @Deprecated
   public static final int           SCALE_FIT_INSIDE       = 0;
   /** ignore aspect ratio and just scale and stretch */
   @Deprecated
   public static final int           SCALE_STRETCH          = 1;
   /** specify the size of the longest edge, keeping the aspect ratio */
   @Deprecated
   public static final int           SCALE_LONG_EDGE        = 2;
   /** specify the size of the shortest edge, keeping the aspect ratio */
   @Deprecated
   public static final int           SCALE_SHORT_EDGE       = 3;
   /** specify exactly how many pixels are the target size */
   @Deprecated
   public static final int           SCALE_PIXEL            = 4;
   /** set the given dimensions as the maximum for any edge, i.e. a quadratic scale to fit inside */
   @Deprecated
   public static final int           SCALE_MAXQUADRATIC     = 5;
   /**
    * choose max/min for the parameters, which leads to little scaling and perhaps rotation
    */
   @Deprecated
   public static final int           SCALE_FIT_INSIDE_ROTATE = 6;
   /**
    * specify how much memory our target size shall need having 4 bytes per pixel (8888)
    */
   @Deprecated
   public static final int           SCALE_BYTES_8888       = 7;
   /**
    * scale to fill the given sizes, but crop it if neccessary to be inside the dimensions
    */
   @Deprecated
   public static final int           SCALE_CROP_INSIDE      = 8;
   /**
    * manual scaling using factors for x and y
    */
   @Deprecated
   public static final int           SCALE_CUSTOM           = 9;

   /**
    * The meaning of x and y depends on scale. They are target edges for fit, crop and stretch. For
    * long edge, short edge and max quadratic only x is read, as an edge length. x is a pixel count
    * for SCALE_PIXEL and a byte count for SCALE_BYTES_8888. They are factors for custom and are
    * ignored for none.
    */
   final Scale                       scale;
   final boolean                     enlargementAllowed;
   final double                      x;
   final double                      y;

   /**
    * One shared instance is enough because all fields are final.
    */
   private static final ScaleOptions NONE                   = new ScaleOptions(Scale.SCALE_NONE, 0, 0, false);

   @Deprecated
   public ScaleOptions(final int scaleMode, final boolean enlargementAllowed, final double x, final double y)
   {
      // An unknown int leaves scale null. getScaleMode, toString and calculateSize then throw
      // NullPointerException.
      this.scale = Scale.fromMode(scaleMode);
      this.enlargementAllowed = enlargementAllowed;
      this.x = x;
      this.y = y;
   }

   /**
    * creates a scaling options object, where enlargement is allowed
    */
   @Deprecated
   public ScaleOptions(final int scaleMode, final double x, final double y)
   {
      this.scale = Scale.fromMode(scaleMode);
      this.x = x;
      this.y = y;
      this.enlargementAllowed = true;
   }

   /**
    * The argument order differs from the deprecated constructors, with x and y before the flag.
    */
   protected ScaleOptions(ScaleOptions.Scale scale, double x, double y, boolean enlargementAllowed)
   {
      this.scale = scale;
      this.x = x;
      this.y = y;
      this.enlargementAllowed = enlargementAllowed;
   }

   public static ScaleOptions scaleManually(double x, double y)
   {
      return new ScaleOptions(Scale.SCALE_CUSTOM, x, y, true);
   }

   public static ScaleOptions cropInside(Dimension dim)
   {
      return new ScaleOptions(Scale.SCALE_CROP_INSIDE, dim.getWidth(), dim.getHeight(), true);
   }

   public static ScaleOptions fitInside(Dimension dim)
   {
      return new ScaleOptions(Scale.SCALE_FIT_INSIDE, dim.getWidth(), dim.getHeight(), true);
   }

   /**
    * Both fields get maxEdge, but calculateSize reads only x for this mode.
    */
   public static ScaleOptions maxQuadratic(int maxEdge)
   {
      return new ScaleOptions(Scale.SCALE_MAXQUADRATIC, maxEdge, maxEdge, true);
   }

   public static ScaleOptions none()
   {
      return NONE;
   }

   public Scale getScale()
   {
      return scale;
   }

   @Deprecated
   public int getScaleMode()
   {
      return scale.getMode();
   }

   public boolean isEnlargementAllowed()
   {
      return enlargementAllowed;
   }

   public double getX()
   {
      return x;
   }

   public double getY()
   {
      return y;
   }

   @Override
   public String toString()
   {
      // %.2f formats with the default locale, so the decimal separator can vary.
      return String.format("Mode: %s x: %.2f y: %.2f", scale.name(), x, y);
   }

}
