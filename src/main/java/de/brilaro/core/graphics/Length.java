/*
 * Holds a length as a double plus a unit, parsed from text by unit suffix and printed back the
 * same way by toString. getAs returns the value in another unit for the few pairs coded, treats an
 * unspecified unit as a plain number, and throws for the rest.
 */
package de.brilaro.core.graphics;

/**
 * a helper class to express a certain length with a unit
 * 
 */

public final class Length extends Number
{
   private static final long serialVersionUID = -4784629013769065877L;
   private final double      value;
   private final UnitLength  unit;

   public enum UnitLength
   {
      TenthsOfAMillimeter("'1/10mm"), HundredthsOfAMillimeter("'1/100mm"), Milimeter("mm"), Point("pt"), Pixel("px"), UNSPECIFIED(
            "");

      private static final UnitLength[] sValues = UnitLength.values();

      private final String              ext;

      UnitLength(final String ext)
      {
         this.ext = ext;
      }

      public String getExt()
      {
         return ext;
      }

      /**
       * Checks suffixes in declaration order, and the tenths and hundredths suffixes come before
       * "mm", so "5'1/10mm" is not read as millimetres. UNSPECIFIED's empty suffix matches every
       * string, so any non-null input gets a unit and null is returned only for null.
       */
      public static final UnitLength getUnit(String s)
      {
         if (s != null)
         {
            final String s1 = s.toLowerCase();
            for (UnitLength d : sValues)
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

   public static final Length parseLength(final String s)
   {
      final UnitLength ud = UnitLength.getUnit(s);
      if (ud == null)
         throw new IllegalArgumentException("cannot parse length of " + s);
      // For UNSPECIFIED nothing is cut, so "42" gives 42 with no unit, while "abc" fails in
      // parseDouble instead of the check above.
      final double v = Double.parseDouble(s.substring(0, s.length() - ud.getExt().length()));
      return new Length(v, ud);
   }

   public Length(final double value, final UnitLength unit)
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

   public UnitLength getUnit()
   {
      return unit;
   }

   public double getValue()
   {
      return value;
   }

   /**
    * Returns the size as requested unit or throws an exception if the conversion is not supported
    */
   public double getAs(final UnitLength unit)
   {
      if (unit == this.unit)
         return value;
      switch (this.unit)
      {
         case UNSPECIFIED:
         {
            // An unspecified source is returned unchanged whatever unit is asked for.
            return value;
         }
         case Milimeter:
         {
            switch (unit)
            {
               case TenthsOfAMillimeter:
                  return value * 10;
               case UNSPECIFIED:
                  return value;
            }
            break;
         }
      }
      throw new RuntimeException("implement this conversion " + this.unit + "->" + unit);
   }

   @Override
   public String toString()
   {
      return value + unit.getExt();
   }

}
