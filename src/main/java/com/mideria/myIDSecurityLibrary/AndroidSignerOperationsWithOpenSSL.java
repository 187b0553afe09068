package com.mideria.myIDSecurityLibrary;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Enumeration;

import javax.crypto.Cipher;

/**
 * PKCS#12 and RSA operations of the signers, done with the platform's JCA providers: private keys
 * travel as PKCS#8 bytes, certificates as DER bytes.
 */
final class AndroidSignerOperationsWithOpenSSL {

	static final class CertificateAndPrivateKeyResults {
		byte[] certificateData;
		byte[] privateKeyData;
	}

	/**
	 * Fills the results with the certificate and private key of the first key entry of the
	 * PKCS#12; false when it cannot be opened with the password or holds no key entry.
	 */
	boolean extractContentsOfPKCS12WithPasswordReturningCertificateAndPrivateKey(byte[] pkcs12Data, String password,
			CertificateAndPrivateKeyResults results) {
		try {
			char[] passwordChars = password == null ? new char[0] : password.toCharArray();
			KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
			pkcs12.load(new ByteArrayInputStream(pkcs12Data), passwordChars);
			for (Enumeration<String> aliases = pkcs12.aliases(); aliases.hasMoreElements(); ) {
				String alias = aliases.nextElement();
				Key key = pkcs12.getKey(alias, passwordChars);
				Certificate certificate = pkcs12.getCertificate(alias);
				if (key instanceof PrivateKey && certificate != null) {
					results.certificateData = certificate.getEncoded();
					results.privateKeyData = key.getEncoded();
					return true;
				}
			}
		} catch (Exception e) {
			MyIDSecurityLibraryPrivate.log(Log.ERROR, "extractContentsOfPKCS12: " + e.getMessage());
		}
		return false;
	}

	/**
	 * The serial number of the DER certificate in hex, or null when it cannot be read.
	 */
	String serialNumberOfCertificate(byte[] certificateData) {
		try {
			X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(certificateData));
			return certificate.getSerialNumber().toString(16);
		} catch (Exception e) {
			MyIDSecurityLibraryPrivate.log(Log.ERROR, "serialNumberOfCertificate: " + e.getMessage());
			return null;
		}
	}

	/**
	 * RSA-decrypts the data with the PKCS#8 private key and strips the PKCS#1 padding; null on
	 * failure.
	 */
	byte[] decryptAndUnpadDataWithPrivateKey(byte[] encryptedData, byte[] privateKeyData) {
		try {
			PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privateKeyData));
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			return cipher.doFinal(encryptedData);
		} catch (Exception e) {
			MyIDSecurityLibraryPrivate.log(Log.ERROR, "decryptAndUnpadDataWithPrivateKey: " + e.getMessage());
			return null;
		}
	}
}
