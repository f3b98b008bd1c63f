package de.brilaro.core.lang;

/**
 * A mutable Long container, to have such a Number as a reference.
 */
public final class RefLong extends Number
{
   private static final long serialVersionUID = 306965408734783284L;
   private long mValue;

   public RefLong()
   {
   }

   public RefLong(final long value)
   {
      mValue = value;
   }

   public void set(final long value)
   {
      this.mValue = value;
   }

   public long get()
   {
      return mValue;
   }

   @Override
   public int intValue()
   {
      // Keeps only the low 32 bits, e.g. 4294967297L gives 1 and 2147483648L gives
      // Integer.MIN_VALUE.
      return (int)mValue;
   }

   @Override
   public long longValue()
   {
      return mValue;
   }

   @Override
   public float floatValue()
   {
      return mValue;
   }

   @Override
   public double doubleValue()
   {
      // Exact only up to 2^53 in magnitude; larger longs round to the nearest double.
      return mValue;
   }

   /**
    * For convenience, an add method to the same reference, so you can chain, e.g.
    * <pre>final RefLong a = new RefLong(10);
    * final RefLong b = a.add(12).add(312);</pre>
    * In the example above, the variables b and a are the same object.
    *
    * @param a the value to add
    * @return this instance
    */
   public RefLong add(final long a)
   {
      mValue += a;
      return this;
   }

   @Override
   public String toString()
   {
      return Long.toString(mValue);
   }
}
