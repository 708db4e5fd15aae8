package org.lorrorel.middleware.shibshim.util;

/**
 * Thrown when the assertion cannot be signed or its signature cannot be checked.
 */
public class RSASignatureException extends Exception {
	public RSASignatureException (String message, Throwable cause) {
		super( message, cause );
	}
}
