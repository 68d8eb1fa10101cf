package com.nordemex.myhorse.Localization;

import android.util.Log;

import java.util.Currency;
import java.util.Locale;

public class LocaleInfo {

	public static String GetDefaultLanguage() {
		Log.e("[MF_LOG_JAVA]", "E GetDefaultLanguage"); 
		
		// The default locale is read on every call, so the results follow locale changes.
		final Locale defaultLocale = Locale.getDefault( );
		String lang = defaultLocale.getLanguage( );
		
		Log.e("[MF_LOG_JAVA]", "X GetDefaultLanguage: "+lang);
		return lang;
	}
	
	public static String GetCountryCode() {
		Log.e("[MF_LOG_JAVA]", "E GetCountryCode");
		
		final Locale defaultLocale = Locale.getDefault( );
		String countryCode = defaultLocale.getCountry( );
		
		Log.e("[MF_LOG_JAVA]", "X GetCountryCode: "+countryCode);
		return countryCode;
	}
	

	public static String GetCurrencyCode( ){
		
		Log.e("[MF_LOG_JAVA]", "E GetCurrencyCode");
		
		final Locale defaultLocale = Locale.getDefault( );
		// Currency.getInstance throws IllegalArgumentException when the locale's country is not a
		// supported ISO 3166 code, for example a language-only locale, and gives null for a country
		// with no currency. Both answer an empty code.
		String szCurrencyCode = "";
		try {
			final Currency deviceCurrency = Currency.getInstance(defaultLocale);
			if (deviceCurrency != null)
				szCurrencyCode = deviceCurrency.getCurrencyCode( );
		} catch (IllegalArgumentException e) {
		}

		
		Log.e("[MF_LOG_JAVA]", "X GetCurrencyCode: "+szCurrencyCode);
		return szCurrencyCode;
		
	}
	
}
