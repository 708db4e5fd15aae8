package org.lorrorel.middleware.shibshim.util;

/**
 * Thrown when the assertion cannot be encrypted or decrypted.
 */
public class AESCryptException extends Exception {
	public AESCryptException (String message, Throwable cause) {
		super( message, cause );
	}
}
