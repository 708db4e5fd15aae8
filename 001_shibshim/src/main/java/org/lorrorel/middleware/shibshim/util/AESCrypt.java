package org.lorrorel.middleware.shibshim.util;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of the assertion with the key shared by the shim server and
 * the filter. The cipher text carries its random IV in front.
 */
public class AESCrypt {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	/**
	 * Encrypts clear text.
	 * 
	 * @param clearText Bytes to encrypt.
	 * @param key Base64 text of the AES key, as read from the key file.
	 * @return The IV followed by the cipher text.
	 */
	public static byte[] encrypt (byte[] clearText, String key) throws AESCryptException {
		try {
			byte[] iv = new byte[ IV_LENGTH ];
			new SecureRandom().nextBytes( iv );
			byte[] cipherText = cipher( Cipher.ENCRYPT_MODE, key, iv ).doFinal( clearText );
			byte[] result = new byte[ IV_LENGTH + cipherText.length ];
			System.arraycopy( iv, 0, result, 0, IV_LENGTH );
			System.arraycopy( cipherText, 0, result, IV_LENGTH, cipherText.length );
			return result;
		} catch ( GeneralSecurityException | IllegalArgumentException e ) {
			throw new AESCryptException( "Unable to encrypt", e );
		}
	}

	/**
	 * Decrypts what {@link #encrypt(byte[], String)} returns.
	 * 
	 * @param cipherText The IV followed by the cipher text.
	 * @param key Base64 text of the AES key, as read from the key file.
	 * @return The clear text.
	 */
	public static byte[] decrypt (byte[] cipherText, String key) throws AESCryptException {
		try {
			if ( cipherText.length < IV_LENGTH ) {
				throw new GeneralSecurityException( "Cipher text too short" );
			}
			byte[] iv = new byte[ IV_LENGTH ];
			System.arraycopy( cipherText, 0, iv, 0, IV_LENGTH );
			return cipher( Cipher.DECRYPT_MODE, key, iv ).doFinal( cipherText, IV_LENGTH, cipherText.length - IV_LENGTH );
		} catch ( GeneralSecurityException | IllegalArgumentException e ) {
			throw new AESCryptException( "Unable to decrypt", e );
		}
	}

	private static Cipher cipher (int mode, String key, byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance( TRANSFORMATION );
		cipher.init( mode, new SecretKeySpec( Base64.decode( key ), "AES" ), new IvParameterSpec( iv ) );
		return cipher;
	}
}
