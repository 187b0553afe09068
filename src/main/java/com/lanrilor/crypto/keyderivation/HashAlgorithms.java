package com.lanrilor.crypto.keyderivation;

/**
 * Names of the supported hash algorithms.
 */
public interface HashAlgorithms {
    String UNKNOWN_ALGORITHM = "Unknown Algorithm";
    String EMPTY = "";
    String SHA1 = "SHA1";
    String SHA256 = "SHA256";
    String SHA512 = "SHA512";
}
