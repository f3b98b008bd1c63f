package de.brilaro.core.i18n;

/**
 * An enum of supported subunits of currencies
 * <p>
 * 
 * Package: de.brilaro.core.i18n
 */
public enum CurrencySubunit
{
	/**
	 * The divisor is how many subunits make one currency unit; NONE counts whole units.
	 */
	NONE(1), DIME(10),CENT(100), MILL(1000);
	
	private int divisor;
	private CurrencySubunit(int div)
	{
		this.divisor = div;
	}
	
	/**
	 * Returns the divisor for this subunit:
	 * <ul>
	 *   <li>there is <code>1</code> {@link #NONE} per <code>1</code> currency unit</li>
	 *   <li>there is <code>100</code> {@link #CENT}s per <code>1</code> currency unit</li>
	 *   <li>...</li>
	 * </ul>
	 * @return
	 */
	public int getDivisor()
	{
		return this.divisor;
	}
}
