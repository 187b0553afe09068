/*
 * Decides whether two public keys are the same key. The algorithm names must match first. RSA
 * pairs are then compared by exponent and modulus, and EC pairs by public point and domain
 * parameters. Any other pair falls back to comparing encoded bytes. Because RSA and EC keys are
 * compared by component, two such keys can match even when their encoded forms differ.
 */
package com.lanrilor.certpinning;

import androidx.annotation.NonNull;

import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.util.Arrays;

class PublicKeyComparison {
    static boolean publicKeysEqual(@NonNull PublicKey left, @NonNull PublicKey right) {
        // Mismatched algorithms, such as RSA against EC, fail here before any cast is attempted.
        if (!left.getAlgorithm()
                 .equals(right.getAlgorithm())) {
            return false;
        }
        if (left instanceof RSAPublicKey && right instanceof RSAPublicKey) {
            return rsaPublicKeysEqual((RSAPublicKey) left, (RSAPublicKey) right);
        } else if (left instanceof ECPublicKey && right instanceof ECPublicKey) {
            return ecPublicKeysEqual((ECPublicKey) left, (ECPublicKey) right);
        }
        // Also reached when the names match but only one side implements RSAPublicKey or
        // ECPublicKey. getEncoded can return null, and Arrays.equals treats two nulls as equal.
        return Arrays.equals(left.getEncoded(), right.getEncoded());
    }

    private static boolean ecPublicKeysEqual(ECPublicKey left, ECPublicKey right) {
        // A differing public point ends the check before any parameters are read.
        if (!left.getW()
                 .equals(right.getW())) {
            return false;
        }
        ECParameterSpec leftParams = left.getParams();
        ECParameterSpec rightParams = right.getParams();

        if (!leftParams.getOrder()
                       .equals(rightParams.getOrder())) {
            return false;
        }
        if (!leftParams.getGenerator()
                       .equals(rightParams.getGenerator())) {
            return false;
        }
        // The cofactor is a primitive int, so != compares values.
        if (leftParams.getCofactor() != rightParams.getCofactor()) {
            return false;
        }
        // EllipticCurve.equals compares the field and the a and b coefficients.
        return leftParams.getCurve()
                         .equals(rightParams.getCurve());
    }

    private static boolean rsaPublicKeysEqual(RSAPublicKey left, RSAPublicKey right) {
        if (!left.getPublicExponent()
                 .equals(right.getPublicExponent())) {
            return false;
        }
        return left.getModulus()
                   .equals(right.getModulus());
    }
}
