package org.lorrorel.middleware.shibshim.util;

/**
 * Base64 encoding of the assertion, its signature and the key texts.
 */
public class Base64 {
	/**
	 * Encodes bytes into Base64 with no line breaks, so that the result can go
	 * into an HTML form field.
	 * 
	 * @param source Bytes to encode.
	 * @return Base64 text.
	 */
	public static String encodeBytes (byte[] source) {
		return java.util.Base64.getEncoder().encodeToString( source );
	}

	/**
	 * Decodes Base64 text; line breaks and other characters outside the
	 * Base64 alphabet are skipped.
	 * 
	 * @param s Base64 text.
	 * @return The decoded bytes.
	 */
	public static byte[] decode (String s) {
		return java.util.Base64.getMimeDecoder().decode( s );
	}
}
