/*
 * Maps a country code to a Rule.LicenseResponse verdict for that country.
 */
package com.sylerex.michelin;

public interface CountryLimiter {
	Rule.LicenseResponse isCountryAllowed(String countryCode);
}
