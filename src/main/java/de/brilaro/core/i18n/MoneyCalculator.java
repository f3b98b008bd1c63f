package de.brilaro.core.i18n;

/**
 * Encapsulates all naive money calculations. Takes care about currencies and subunits.
 * Respects commercial rounding, but is strict! The commercial rounding is done
 * at some points only.  
 * <p>
 * Package: de.brilaro.core.i18n
 */
public final class MoneyCalculator
{
	/**
	 * Multiple a {@link Money} object with a value, can produce rounding problems (if {@link CurrencySubunit#NONE} is used)  
	 *
	 * @param m {@link Money}
	 * @param factor
	 * @return
	 */
	public static Money mul(Money m, int factor)
	{
		// Overflow wraps around silently, as long multiplication does.
		return Money.moneyOf(m.currency, m.subunit, m.value*factor);
	}
	
	/**
	 * Adds the given {@link Money} elements. If the provided values use another subunit
	 * or currency, an {@link IllegalArgumentException} is thrown.
	 * <p>
	 * Pre-Condidition: List of moneys are equaly for {@link Money#getCurrency()} and {@link Money#getSubunit()}
	 * 
	 * @param moneys
	 * @return
	 */
	public static Money add(Money...moneys)
	{
		if(moneys == null || moneys.length == 0)
			throw new IllegalArgumentException("you have to provide at least a single money value");
		
		long v = 0;
		Money last = null;
		for(Money m : moneys)
		{
			// The first element has nothing to compare against; each later one must match its
			// predecessor, so all must match.
			if(last != null)
			{
				if(last.subunit!=m.subunit || last.currency!=m.currency)
				{
					throw new IllegalArgumentException("currencies and its unit must be equal");	
				}
			}
			
			v+=m.getValue();
			last = m;
		}
		
		return Money.moneyOf(last.getCurrency(), last.getSubunit(), v);
	}
	
	/**
	 * Interprets the value in the given {@link CurrencyCode} unit and creates a {@link Money} object
	 * with {@link CurrencySubunit#CENT}.
	 * 
	 * @param currency the respective currency
	 * @param value the value of the amount, e.g. <code>1.25</code> for 125 Cents.
	 * @return
	 */
	public static Money interpretAs( CurrencyCode currency, double value)
	{
		return interpretAs(currency,CurrencySubunit.NONE,CurrencySubunit.CENT, value);
	}
	
	/**
	 * Interprets the value in the given {@link CurrencyCode} and a special subunit.
	 * Applies commercial rounding.
	 * 
	 * @param currency the respective currency
	 * @param current the unit of the given value
	 * @param target the target units
	 * @param value the value
	 * @return
	 */
	public static Money interpretAs(CurrencyCode currency,CurrencySubunit current, CurrencySubunit target, double value)
	{
		// at first normalize it
		double normed = value/current.getDivisor();
		// Example: 1.25 with current NONE and target CENT gives 1.25 / 1 * 100 = 125.0, which is
		// then rounded.
		return roundCommercially(currency, target, (double)target.getDivisor()*normed);
	}
	
	public static Money roundCommercially(CurrencyCode currency, CurrencySubunit subunit, double value)
	{
		// Only the first decimal digit decides; later digits are cut off by the cast. E.g. 12.46
		// gives dez 124, res 4, result 12; 12.5 gives dez 125, res 5, result 13.
		long dez = (long)(10*value);
		int res = Math.abs((int)(dez % 10));
		if(dez>=0)
		{
			if(res >= 5)
			{
				return Money.moneyOf(currency, subunit, (dez/10)+1);
			}
			else
			{
				return Money.moneyOf(currency, subunit, (dez/10));	
			}
		}
		else
		{
			// Negative values round away from zero in the same way: -12.5 gives dez -125, res 5,
			// result -13.
			if(res >= 5)
			{
				return Money.moneyOf(currency, subunit, (dez/10)-1);
			}
			else
			{
				return Money.moneyOf(currency, subunit, (dez/10));	
			}
		}
	}
	
	public static Money roundCommercially(CurrencyCode currency,double value)
	{
		return roundCommercially(currency,CurrencySubunit.CENT,value);
	}
	
	public static Money percentOf(Money m, double percent)
	{
		// Example: 1000 cents at 7.5 percent gives 75.0, rounded to 75 in the same subunit.
		double v = m.getValue()*(percent/100);
		return MoneyCalculator.roundCommercially(m.getCurrency(), m.getSubunit(), v);
	}
}
