package de.brilaro.core.lang;

/**
 * A mutable Integer container, to have such a Number as a reference.
 */
public final class RefInt extends Number
{
   private static final long serialVersionUID = 3418853026055525275L;
   private int               mValue;

   public RefInt()
   {
   }

   public RefInt(final int value)
   {
      mValue = value;
   }


   public void set(final int value)
   {
      mValue = value;
   }

   public int get()
   {
      return mValue;
   }

   @Override
   public int intValue()
   {
      return mValue;
   }

   @Override
   public long longValue()
   {
      return mValue;
   }

   @Override
   public float floatValue()
   {
      // Values beyond 2^24 in magnitude may round, e.g. 16777217 becomes 16777216.0f.
      return mValue;
   }

   @Override
   public double doubleValue()
   {
      return mValue;
   }

   /**
    * For convenience, an add method to the same reference, so you can chain, e.g.
    * <pre>final RefInt a = new RefInt(10);
    * final RefInt b = a.add(12).add(312);</pre>
    * In the example above, the variables b and a are the same object.
    *
    * @param a the value to add
    * @return this instance
    */
   public RefInt add(final int a)
   {
      // Overflow wraps silently, e.g. Integer.MAX_VALUE plus 1 gives Integer.MIN_VALUE; the same
      // holds for the increment and decrement methods.
      mValue += a;
      return this;
   }

   /**
    * Adds a to the current value, and returns the new, current value.
    *
    * @param a the value to add
    * @return the new value
    */
   public int incrementAndGet(final int a)
   {
      mValue += a;
      return mValue;
   }

   /**
    * This means:
    * <pre>
    *    a++;
    * </pre>
    *
    * @return the hold value before incrementing by one
    */
   public int incrementAfter()
   {
      return mValue++;
   }

   /**
    * This means:
    * <pre>
    *    ++a;
    * </pre>
    *
    * @return the value after incrementing by one
    */
   public int incrementBefore()
   {
      return ++mValue;
   }

   /**
    * This means:
    * <pre>
    *    a--;
    * </pre>
    *
    * @return the hold value before decrementing by one.
    */
   public int decrementAfter()
   {
      return mValue--;

   }

   /**
    * This means:
    * <pre>
    *    --a;
    * </pre>
    *
    * @return the value after decrementing by one.
    */
   public int decrementBefore()
   {
      return --mValue;
   }


}
