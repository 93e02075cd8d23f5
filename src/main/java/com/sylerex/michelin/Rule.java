/*
 * Licensing rules; LicenseResponse is the verdict a rule such as CountryLimiter gives.
 */
package com.sylerex.michelin;

public interface Rule {
	enum LicenseResponse {
		LICENSED, NOT_LICENSED
	}
}
