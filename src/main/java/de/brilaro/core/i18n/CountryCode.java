/*
 * Enumerates a fixed set of country codes and finds one by its exact constant name.
 */
package de.brilaro.core.i18n;

/**
 * Countries by their ISO 3166-1 alpha-2 code; the constant name is the code.
 * <p>
 * Package: de.brilaro.core.i18n
 */
public enum CountryCode
{
	DE, AT, NO, CH, GB, CZ, PL, DK, FO, GL, SE, RO, HU;

	/**
	 * Matches the constant name exactly, e.g. "DE"; unknown codes give null.
	 */
	public static CountryCode getByCode(String code)
	{
		for (CountryCode c : values())
		{
			// name().equals(code) is case sensitive and false for null, so "de" or null returns
			// null rather than throwing.
			if (c.name().equals(code))
				return c;
		}
		return null;
	}
}
