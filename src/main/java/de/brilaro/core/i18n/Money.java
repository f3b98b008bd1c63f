/*
 * Holds an immutable money amount as a long count of subunits, together with its currency and
 * subunit. The moneyOf factories build instances, and one of them defaults the subunit to CENT.
 * Arithmetic is delegated to MoneyCalculator. The Number views return the raw subunit count, not
 * currency units: EUR with CENT and value 125 gives doubleValue 125.0, not 1.25.
 */
package de.brilaro.core.i18n;

/**
 * Represents a non standard double value, which includes currency and subunit
 * of the currency like cent for euro.
 * <p>
 * Will calculated with naive long calculations, like a JVM would
 * 
 * Package: de.brilaro.core.i18n
 */
public final class Money extends Number
{
	private static final long serialVersionUID = -4043919770671753989L;
	final CurrencyCode currency;
	final CurrencySubunit subunit;
	/**
	 * This is a count of subunits, not currency units; with CENT, 125 means 1.25 of the currency.
	 */
	final long value;
	
	private Money(CurrencyCode currency, CurrencySubunit subunit, long value)
	{
		super();
		this.currency = currency;
		this.subunit = subunit;
		this.value = value;
	}
	
	/**
	 * This constructor leaves currency and subunit null, which is why hashCode tests both fields
	 * for null.
	 */
	private Money()
	{
		this.currency = null;
		this.subunit = null;
		this.value = 0;
	}
	
	public static Money moneyOf(CurrencyCode currency, long value)
	{
		return new Money(currency,CurrencySubunit.CENT,value);
	}
	
	public static Money moneyOf(CurrencyCode currency, CurrencySubunit subunit, long value)
	{
		return new Money(currency,subunit,value);
	}
	
	public long getValue()
	{
		return this.value;
	}
	
	public CurrencyCode getCurrency()
	{
		return this.currency;
	}
	
	public CurrencySubunit getSubunit()
	{
		return this.subunit;
	}

	@Override
	public int intValue()
	{
		// The narrowing cast keeps only the low 32 bits of the subunit count.
		return (int)value;
	}

	@Override
	public long longValue()
	{
		return value;
	}

	@Override
	public float floatValue()
	{
		return value;
	}

	@Override
	public double doubleValue()
	{
		return value;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((currency == null) ? 0 : currency.hashCode());
		result = prime * result + ((subunit != null) ? subunit.hashCode() : 0);
		result = prime * result + (int) (value ^ (value >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Money other = (Money) obj;
		// Currency and subunit are enums, so comparing references is enough to test equality.
		if (currency != other.currency)
			return false;
		if (subunit != other.subunit)
			return false;
		if (value != other.value)
			return false;
		return true;
	}
	
	@Override
	public String toString()
	{
		return "Money [value=" + value + ", currency=" + currency + ", subunit=" + subunit + "]";
	}
	
	public Money add(Money other)
	{
		// MoneyCalculator.add throws IllegalArgumentException unless both amounts share the same
		// currency and subunit.
		return MoneyCalculator.add(this,other);
	}
	
	public Money mul(int by)
	{
		// Multiplies the raw subunit count and keeps the currency and subunit, so 125 cents
		// multiplied by 3 gives 375 cents.
		return MoneyCalculator.mul(this,by);
	}
}
