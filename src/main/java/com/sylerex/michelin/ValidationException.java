/*
 * Thrown by Encryptor.decrypt when its input does not decrypt to a valid value.
 */
package com.sylerex.michelin;

public class ValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ValidationException(String message) {
		super(message);
	}
}
