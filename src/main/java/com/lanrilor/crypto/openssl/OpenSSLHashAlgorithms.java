/*
 * Gives each hash choice an int code in value, and displayName maps a choice to a text label,
 * falling back to "Unknown Algorithm" for UNKNOWN_ALGORITHM.
 */
package com.lanrilor.crypto.openssl;

public enum OpenSSLHashAlgorithms {
	UNKNOWN_ALGORITHM(0),
	MD5(1),
	FIPS_SHA1_LEGACY(2),
	FIPS_SHA_256(3),
	FIPS_SHA_512(4);

	public final int value;
	
	OpenSSLHashAlgorithms(int algorithm){
		value = algorithm;
	}
	
	public static String displayName(OpenSSLHashAlgorithms hashAlgorithm){
		String algorithmName;
		// Switching on a null enum throws NullPointerException, so a null argument never reaches
		// the default case.
		switch (hashAlgorithm){
		case MD5 : algorithmName = "";
		break;
		case FIPS_SHA1_LEGACY : algorithmName = "SHA1";
		break;
		case FIPS_SHA_256 : algorithmName = "SHA256";
		break;
		case FIPS_SHA_512 : algorithmName = "SHA512";
		break;
		default: algorithmName = "Unknown Algorithm";
		}
		
		return algorithmName;	
	}
}
