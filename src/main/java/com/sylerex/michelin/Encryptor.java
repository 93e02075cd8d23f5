/*
 * A reversible string transform pair; decrypt may reject input by throwing ValidationException.
 */
package com.sylerex.michelin;

public interface Encryptor {
	public String encrypt(String original);
	public String decrypt(String encrypted) throws ValidationException;
}
