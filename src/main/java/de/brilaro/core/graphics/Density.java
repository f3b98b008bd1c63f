/*
 * Holds a dot density as a double plus a unit, parsed from text such as "12dpmm" by matching the
 * unit suffix and reading the rest as a number. The Number methods give the raw value in the
 * stored unit. getAs converts it to another unit where a conversion is coded and throws otherwise.
 */
package de.brilaro.core.graphics;

public final class Density extends Number
{
   private static final long serialVersionUID = 9035828007666135786L;
   private final double      value;
   private final UnitDensity unit;

   public enum UnitDensity
   {
      DotsPerMillimeter("dpmm"), DotsPerTenthsOfAMillimeter("dpthmm");
      private final String ext;

      UnitDensity(final String ext)
      {
         this.ext = ext;
      }

      public String getExt()
      {
         return ext;
      }

      /**
       * Matches the lowercased input by suffix against each unit in declaration order and returns
       * the first match, or null for null or unmatched text; "dpthmm" does not end in "dpmm", so
       * the two cannot be confused.
       */
      public static final UnitDensity getUnit(final String s)
      {
         if (s != null)
         {
            final String s1 = s.toLowerCase();
            for (UnitDensity d : UnitDensity.values())
            {
               if (s1.endsWith(d.ext))
               {
                  return d;
               }
            }
            return null;
         }
         return null;
      }
   }

   public static final Density parseDensity(final String s)
   {
      final UnitDensity ud = UnitDensity.getUnit(s);
      if (ud == null)
         throw new IllegalArgumentException("cannot parse density of " + s);
      // Cuts the suffix length off the original string, so "3.5DPMM" yields 3.5; a non-numeric
      // rest throws NumberFormatException.
      final double v = Double.parseDouble(s.substring(0, s.length() - ud.getExt().length()));
      return new Density(v, ud);
   }

   public Density(final double value, final UnitDensity unit)
   {
      this.value = value;
      this.unit = unit;
   }

   public int intValue()
   {
      return (int) value;
   }

   public long longValue()
   {
      return (int) value;
   }

   public float floatValue()
   {
      return (float) value;
   }

   public double doubleValue()
   {
      return value;
   }


   public UnitDensity getUnit()
   {
      return unit;
   }

   /**
    * Returns the size as requested unit or throws an exception if the conversion is not supported
    */
   public double getAs(final UnitDensity unit)
   {
      switch (this.unit)
      {
         case DotsPerMillimeter:
         {
            switch (unit)
            {
               case DotsPerMillimeter:
                  return value;
            }
            break;
         }
         case DotsPerTenthsOfAMillimeter:
         {
            switch (unit)
            {
               case DotsPerMillimeter:
                  // A value per tenth of a millimetre is multiplied by ten here, so 3 gives 30.
                  return value * 10;
               case DotsPerTenthsOfAMillimeter:
                  return value;
            }
         }
      }
      // Reached for dpmm to dpthmm, since that inner switch only breaks.
      throw new RuntimeException("implement this conversion " + this.unit + "->" + unit);
   }

}
