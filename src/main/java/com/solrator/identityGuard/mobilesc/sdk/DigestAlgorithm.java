/*
 * Defines a fixed set of digest algorithm constants that behave like an enum but stay
 * Serializable. Each constant holds the name that toString returns. The VALUES array drives both
 * the name lookup in fromString and the swap of deserialized copies in readResolve.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import java.io.Serializable;
import java.util.Objects;

/**
 * <p>Digest algorithms.
 * 
 * <p>The value of the constants is the algorithm name expected by
 * {@link java.security.MessageDigest#getInstance(String)}.
 * @see java.security.MessageDigest#getInstance(String) 
 */
public class DigestAlgorithm implements Serializable {

    private static final long serialVersionUID = -2117860063325752791L;
    public static final DigestAlgorithm SHA1 = new DigestAlgorithm("SHA-1");
    public static final DigestAlgorithm SHA224 = new DigestAlgorithm("SHA-224");
    public static final DigestAlgorithm SHA256 = new DigestAlgorithm("SHA-256");
    public static final DigestAlgorithm SHA384 = new DigestAlgorithm("SHA-384");
    public static final DigestAlgorithm SHA512 = new DigestAlgorithm("SHA-512");
    public static final DigestAlgorithm MD5 = new DigestAlgorithm("MD5");
    
    /**
     * Lists every constant. fromString and readResolve search only this array, so a new constant
     * must be added here as well.
     */
    private static final DigestAlgorithm[] VALUES = new DigestAlgorithm[]{
        SHA1, SHA224, SHA256, SHA384, SHA512, MD5  
    };

    private final String algorithmName;

    private DigestAlgorithm(String algorithmName) {
        this.algorithmName = algorithmName;
    }

    /**
     * Replaces a deserialized object with the shared constant of the same name, so == comparisons
     * still hold. A name that matches no constant keeps the deserialized object.
     */
    private Object readResolve() {
        for (int i=0; i<VALUES.length; ++i) {
            if (VALUES[i].algorithmName.equals(algorithmName)) {
                return VALUES[i];
            }
        }
        return this;
    }

    /**
     * Matches the exact, case-sensitive name: "SHA-256" gives SHA256, while "sha-256" or "SHA256"
     * throw IllegalArgumentException, and null throws NullPointerException.
     */
    public static DigestAlgorithm fromString(String algorithmName) throws IllegalArgumentException, NullPointerException {        
        Objects.requireNonNull(algorithmName);
        for (int i=0; i<VALUES.length; ++i) {
            if (VALUES[i].toString().equals(algorithmName)) {
                return VALUES[i];
            }
        }
        throw new IllegalArgumentException("No constant found for "+algorithmName);
    }

    @Override
    public String toString() {
        return algorithmName;
    }

}
