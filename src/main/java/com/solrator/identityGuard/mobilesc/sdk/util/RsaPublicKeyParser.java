package com.solrator.identityGuard.mobilesc.sdk.util;

import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * Reads the modulus and public exponent of a DER encoded RSA public key (SubjectPublicKeyInfo).
 */
public class RsaPublicKeyParser {

    private final byte[] encoded;

    public RsaPublicKeyParser(byte[] encoded) {
        this.encoded = encoded;
    }

    /** @return modulus, then public exponent */
    public BigInteger[] parseComponents() throws IdentityGuardSCException {
        try {
            RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
            return new BigInteger[] {key.getModulus(), key.getPublicExponent()};
        } catch (Exception e) {
            throw new IdentityGuardSCException("Invalid RSA public key: " + e.getMessage(), e);
        }
    }
}
