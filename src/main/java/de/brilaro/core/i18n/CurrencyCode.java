/*
 * Lists the supported currencies, each carrying a display name, a symbol, a numeric code and the
 * countries that use it. The constant's own identifier serves as the ISO code, and getByCode turns
 * a code string back into a constant.
 */
package de.brilaro.core.i18n;

/**
 * Enumeration of currencies
 * <p>
 * Package: de.brilaro.core.i18n
 */
public enum CurrencyCode
{
	EUR("Euro", "€", 978, CountryCode.DE, CountryCode.AT),
	NOK("Norwegian krone", "kr", 578, CountryCode.NO), 
	CHF("Swiss franc", "sFr.",756,CountryCode.CH),
	GBP("Great Britain Pound", "£", 826, CountryCode.GB),
	CZK("Koruna česká","Kč",203,CountryCode.CZ),
	PLN("Polish złoty","zł",985,CountryCode.PL),
	DKK("Danish krone", "kr",208,CountryCode.DK,CountryCode.FO,CountryCode.GL),
	SEK("Swedish krona","kr",752,CountryCode.SE),
	RON("Leu","Lei",946,CountryCode.RO),
	HUF("Forint","Ft",348,CountryCode.HU),
	/**
	 * No countries are passed here, so the varargs parameter yields an empty array and
	 * getCountries returns a zero-length array.
	 */
	UNKOWN("unkown", "-", 0);

	private String name;
	private int numeric;
	private String symbol;
	private CountryCode[] countries;
	
	private CurrencyCode(String name, String symbol, int numeric, CountryCode... countries)
	{
		this.countries = countries;
		this.name = name;
		this.numeric = numeric;
		this.symbol = symbol;
	}
	
	public CountryCode[] getCountries()
	{
		return countries;
	}

	public String getName()
	{
		return name;
	}

	public int getNumeric()
	{
		return numeric;
	}

	public String getSymbol()
	{
		return symbol;
	}

	public String getISOCode()
	{
		// name() returns the constant identifier, for example "EUR" for EUR.
		return name();
	}
	
	public static CurrencyCode getByCode(String code)
	{
		CurrencyCode code1 = null;
		try
		{
			// The match is exact and case-sensitive, so "eur" finds nothing. The exception valueOf
			// throws for an unknown name or for null is swallowed, so the method returns null in
			// those cases.
			code1 = Enum.valueOf(CurrencyCode.class, code);
		}
		catch(Exception e)
		{//unknown code, null is returned
		}
		return code1;
	}
}
