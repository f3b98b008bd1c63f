package de.brilaro.core.i18n;

import java.util.Locale;

/**
 * Provides some utility methods to deal with i18n issues.
 * <p>
 * 
 * Package: de.brilaro.core.i18n
 */
public final class UtilI8N
{
	private UtilI8N()
	{
		// Utility class needs no instantiation
	}
	
	/**
	 * Parses a Locale which need not to be valid! The returned Locale has no further behaviour
	 * then an principle format holder (e.g. for {@link NumberFormat#getInstance(java.util.Locale)}
	 * is concerned. 
	 * <p>
	 * The following formats are allowed:
	 * <ul>
	 *   <li><code>default</code></li>
	 *   <li><code>language</code>like <code>de</code></li>
	 *   <li><code>language_country</code> like <code>de_DE</code></li>
	 *   <li><code>language_country_variant</code> like <code>de_DE_Kirchtum</code></li>
	 *  </ul>
	 * @param localeString
	 * @return
	 */
	public static Locale getLocaleFromString(String localeString)
	{
		if (localeString == null)
			return null;
		localeString = localeString.trim();
		// Case-insensitive, so "DEFAULT" also returns the JVM default locale.
		if (localeString.toLowerCase().equals("default"))
			return Locale.getDefault();
		String language = "";
		String country = "";
		String variant = "";

		int languageIndex = localeString.indexOf('_');
		// Without an underscore the whole string is the language, e.g. "de".
		if (languageIndex == -1)
			return new Locale(localeString, "");
		language = localeString.substring(0, languageIndex);
		int countryIndex = localeString.indexOf('_', languageIndex + 1);
		if (countryIndex == -1)
		{
			country = localeString.substring(languageIndex + 1);
			return new Locale(language, country);
		}
		country = localeString.substring(languageIndex + 1, countryIndex);

		// Everything after the second underscore becomes the variant, including any further
		// underscores: "de_DE_a_b" gives variant "a_b".
		variant = localeString.substring(countryIndex + 1);
		return new Locale(language, country, variant);
	}

	public static CountryCode getCountry(String countryCode)
	{
		// Null is passed through as null instead of reaching getByCode.
		return countryCode == null? null : CountryCode.getByCode(countryCode);
	}
	
}
