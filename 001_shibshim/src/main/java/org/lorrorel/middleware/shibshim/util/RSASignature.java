package org.lorrorel.middleware.shibshim.util;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * RSA signature of the assertion: the shim server signs with its private key,
 * the filter verifies with the shim server's certificate.
 */
public class RSASignature {
	private static final String ALGORITHM = "SHA256withRSA";

	/**
	 * Signs data.
	 * 
	 * @param data Bytes to sign.
	 * @param privateKey PEM text of a PKCS#8 RSA private key.
	 * @return The signature.
	 */
	public static byte[] sign (byte[] data, String privateKey) throws RSASignatureException {
		try {
			String base64Key = privateKey.replaceAll( "-----[^-]+-----", "" );
			Signature signature = Signature.getInstance( ALGORITHM );
			signature.initSign( KeyFactory.getInstance( "RSA" ).generatePrivate(
					new PKCS8EncodedKeySpec( Base64.decode( base64Key ) ) ) );
			signature.update( data );
			return signature.sign();
		} catch ( GeneralSecurityException | IllegalArgumentException e ) {
			throw new RSASignatureException( "Unable to sign", e );
		}
	}

	/**
	 * Verifies a signature.
	 * 
	 * @param data The signed bytes.
	 * @param signatureBytes The signature.
	 * @param certificate PEM text of the signer's X.509 certificate.
	 * @return Whether the signature holds.
	 */
	public static boolean verify (byte[] data, byte[] signatureBytes, String certificate) throws RSASignatureException {
		try {
			Signature signature = Signature.getInstance( ALGORITHM );
			signature.initVerify( CertificateFactory.getInstance( "X.509" ).generateCertificate(
					new ByteArrayInputStream( certificate.getBytes() ) ) );
			signature.update( data );
			return signature.verify( signatureBytes );
		} catch ( GeneralSecurityException e ) {
			throw new RSASignatureException( "Unable to verify", e );
		}
	}
}
