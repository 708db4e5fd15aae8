/*
 * Round-trips AES encryption and RSA signing with the key files on the test class path. It also
 * checks that a cut cipher text, a bad key or changed data fails.
 */
package org.lorrorel.middleware.shibshim.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

public class CryptTest {
	private static final byte[] CLEAR_TEXT = "<Assertion>caf\u00e9</Assertion>".getBytes();

	/** Reads a file of the demo key set. */
	public static String read (String name) throws Exception {
		return new String( Files.readAllBytes( Paths.get( CryptTest.class.getResource( name ).toURI() ) ) );
	}

	@Test
	public void aesRoundTrip () throws Exception {
		String key = read( "/crypt.key" );
		byte[] cipherText = AESCrypt.encrypt( CLEAR_TEXT, key );
		assertArrayEquals( CLEAR_TEXT, AESCrypt.decrypt( Base64.decode( Base64.encodeBytes( cipherText ) ), key ) );
	}

	@Test
	public void aesDecryptFailsOnCutCipherTextOrBadKey () throws Exception {
		String key = read( "/crypt.key" );
		byte[] cipherText = AESCrypt.encrypt( CLEAR_TEXT, key );
		try {
			// Dropping one byte leaves a body that is not a whole number of 16-byte blocks, so CBC
			// decryption fails and is wrapped as AESCryptException.
			AESCrypt.decrypt( Arrays.copyOf( cipherText, cipherText.length - 1 ), key );
			fail( "cut cipher text decrypted" );
		} catch ( AESCryptException expected ) {
		}
		try {
			// The MIME decoder skips the spaces and the line break, leaving seven letters that
			// decode to five bytes, which is not an AES key length.
			AESCrypt.decrypt( cipherText, "not a key\n" );
			fail( "bad key text accepted" );
		} catch ( AESCryptException expected ) {
		}
	}

	@Test
	public void signatureVerifiesOnlyForSignedData () throws Exception {
		byte[] signature = RSASignature.sign( CLEAR_TEXT, read( "/server.key" ) );
		assertTrue( RSASignature.verify( CLEAR_TEXT, signature, read( "/server.crt" ) ) );
		byte[] changed = CLEAR_TEXT.clone();
		// Index 1 holds the 'A' of Assertion, so one byte changes and verify must return false.
		changed[ 1 ] = 'B';
		assertFalse( RSASignature.verify( changed, signature, read( "/server.crt" ) ) );
	}
}
