/*
 * Checks currency and country lookups and Money arithmetic. Lookups return null for unknown codes,
 * amounts are held in the currency's minor unit, and MoneyCalculator rounds halves away from zero
 * and refuses to add different currencies.
 */
package de.brilaro.core.i18n;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MoneyAndCountriesTest
{
	@Test
	public void currenciesCountriesAndAmounts()
	{
		CurrencyCode ron = CurrencyCode.getByCode("RON");
		assertEquals(946, ron.getNumeric());
		assertArrayEquals(new CountryCode[] { CountryCode.RO }, ron.getCountries());
		assertArrayEquals(new CountryCode[] { CountryCode.DK, CountryCode.FO, CountryCode.GL },
				CurrencyCode.DKK.getCountries());
		assertEquals(CountryCode.DE, UtilI8N.getCountry("DE"));
		assertNull(UtilI8N.getCountry("XX"));
		assertNull(CurrencyCode.getByCode("XXX"));

		Money price = MoneyCalculator.interpretAs(CurrencyCode.EUR, 1.25);
		// 1.25 euro is stored as 125 minor units.
		assertEquals(Money.moneyOf(CurrencyCode.EUR, 125), price);
		assertEquals(Money.moneyOf(CurrencyCode.EUR, 1000), MoneyCalculator.add(price.mul(4), price.mul(4)));
		// 8 times 125 is 1000 minor units, and 7.5 percent of that is 75.
		assertEquals(Money.moneyOf(CurrencyCode.EUR, 75), MoneyCalculator.percentOf(price.mul(8), 7.5));
		// roundCommercially takes a value already in minor units: 12.5 becomes 13, 12.46 becomes
		// 12 and -12.5 becomes -13.
		assertEquals(Money.moneyOf(CurrencyCode.EUR, 13), MoneyCalculator.roundCommercially(CurrencyCode.EUR, 12.5));
		assertEquals(Money.moneyOf(CurrencyCode.EUR, 12), MoneyCalculator.roundCommercially(CurrencyCode.EUR, 12.46));
		assertEquals(Money.moneyOf(CurrencyCode.EUR, -13), MoneyCalculator.roundCommercially(CurrencyCode.EUR, -12.5));
	}

	@Test(expected = IllegalArgumentException.class)
	public void addingOtherCurrenciesFails()
	{
		MoneyCalculator.add(Money.moneyOf(CurrencyCode.EUR, 1), Money.moneyOf(CurrencyCode.CHF, 1));
	}
}
