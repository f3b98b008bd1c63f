/*
 * Provides one shared, stateless IColor that packs and unpacks colours as 32-bit ints with alpha
 * in the top byte, followed by red, green and blue.
 */
package de.brilaro.graphics;

/**
 * Hands out the {@link IColor} of packed 0xAARRGGBB ints, the layout android.graphics.Color uses.
 */
public class ColorFactory
{
   private static final IColor COLOR = new ColorARGB();

   public static IColor getColor()
   {
      return COLOR;
   }

   private static class ColorARGB implements IColor
   {
      /**
       * Takes "#RRGGBB" (opaque) and "#AARRGGBB".
       */
      @Override
      public int parseColor(String colorString)
      {
         if (colorString != null && colorString.startsWith("#"))
         {
            // Parsing into a long keeps eight digits with a high alpha, like #FF000000, from
            // overflowing; a non-hex digit throws NumberFormatException.
            final long color = Long.parseLong(colorString.substring(1), 16);
            if (colorString.length() == 7)
            {
               // Six digits get full alpha: #FF0000 becomes 0xFFFF0000.
               return (int) (color | 0xFF000000L);
            }
            if (colorString.length() == 9)
            {
               return (int) color;
            }
         }
         throw new IllegalArgumentException("Unknown color " + colorString);
      }

      @Override
      public int argb(int a, int r, int g, int b)
      {
         // Components are not masked, so each must be 0 to 255 or it spills into its neighbour.
         return (a << 24) | (r << 16) | (g << 8) | b;
      }

      @Override
      public int rgb(int r, int g, int b)
      {
         return argb(0xFF, r, g, b);
      }

      @Override
      public int red(int argb)
      {
         return (argb >> 16) & 0xFF;
      }

      @Override
      public int blue(int argb)
      {
         return argb & 0xFF;
      }

      @Override
      public int green(int argb)
      {
         return (argb >> 8) & 0xFF;
      }

      @Override
      public int alpha(int argb)
      {
         // The unsigned shift leaves only the top byte, so no mask is needed: 0x80FF0000 gives
         // 128.
         return argb >>> 24;
      }
   }
}
