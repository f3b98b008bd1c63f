package de.brilaro.core.lang;

/**
 * Holds signed byte constants that stand for unsigned values, and helpers for unsigned conversions.
 */
public final class Unsigned
{
   /**
    * The casts wrap: U128 holds -128 and U255 holds -1 as signed bytes.
    */
   public static final byte U128 = (byte)128; //at least, someone can read it
   public static final byte U255 = (byte)255;
   public static final byte U0 = (byte)0;

   /**
    * @see de.brilaro.core.lang.Unsigned
    * @param unsignedValue the unsigned value
    * @throws NotYetImplementedException always
    */
   public static byte getUnsignedByte(int unsignedValue)
   {
      throw new NotYetImplementedException();
   }

   //TODO Unsigned.Short...

   /**
    * Reads an unsigned int into a long
    */
   public static long getUnsignedIntValue(int x)
   {
      // The mask clears the sign extension of the cast, e.g. -1 gives 4294967295.
      return (long)x & 0xffffffffL;
   }

   //TODO Unsigned.Long


}
