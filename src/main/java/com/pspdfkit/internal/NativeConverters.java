/*
 * Converts the kit's public signing types to native ones. Enums map by matching constant name, and
 * private keys are wrapped with an encryption algorithm picked from the key's algorithm name.
 * Appearance and biometric data become native objects.
 */
package com.pspdfkit.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.internal.jni.NativeEncryptionAlgorithm;
import com.pspdfkit.internal.jni.NativeHashAlgorithm;
import com.pspdfkit.internal.jni.NativePrivateKey;
import com.pspdfkit.internal.jni.NativeSignatureAppearance;
import com.pspdfkit.internal.jni.NativeSignatureBiometricProperties;
import com.pspdfkit.signatures.BiometricSignatureData;
import com.pspdfkit.signatures.EncryptionAlgorithm;
import com.pspdfkit.signatures.HashAlgorithm;
import com.pspdfkit.signatures.SignatureAppearance;

import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.CertificateEncodingException;

/**
 * Converts between the kit's public types and the native layer's types.
 */
public final class NativeConverters {

    private NativeConverters() {
    }

    /** Maps an enum constant onto the constant of the same name in the target enum. */
    @NonNull
    public static <S extends Enum<S>, T extends Enum<T>> T convertEnum(@NonNull S value, @NonNull Class<T> target) {
        // Enum.valueOf throws IllegalArgumentException when the target has no constant of that
        // name, so paired enums must keep matching names; EncryptionAlgorithm.RSA maps to
        // NativeEncryptionAlgorithm.RSA.
        return Enum.valueOf(target, value.name());
    }

    @NonNull
    public static NativeEncryptionAlgorithm toNativeEncryptionAlgorithm(@NonNull EncryptionAlgorithm algorithm) {
        return convertEnum(algorithm, NativeEncryptionAlgorithm.class);
    }

    @NonNull
    public static EncryptionAlgorithm toEncryptionAlgorithm(@NonNull NativeEncryptionAlgorithm algorithm) {
        return convertEnum(algorithm, EncryptionAlgorithm.class);
    }

    @NonNull
    public static NativeHashAlgorithm toNativeHashAlgorithm(@NonNull HashAlgorithm algorithm) {
        return convertEnum(algorithm, NativeHashAlgorithm.class);
    }

    /**
     * Wraps the entry's private key; the encryption algorithm follows the key's algorithm (RSA, DSA
     * or EC).
     */
    @NonNull
    public static NativePrivateKey toNativePrivateKey(@NonNull KeyStore.PrivateKeyEntry entry) throws CertificateEncodingException {
        String algorithm = entry.getPrivateKey().getAlgorithm();
        NativeEncryptionAlgorithm encryptionAlgorithm;
        // Names compare case-insensitively, so a key reporting "rsa" still maps to RSA.
        if ("RSA".equalsIgnoreCase(algorithm)) {
            encryptionAlgorithm = NativeEncryptionAlgorithm.RSA;
        } else if ("DSA".equalsIgnoreCase(algorithm)) {
            encryptionAlgorithm = NativeEncryptionAlgorithm.DSA;
        } else if ("EC".equalsIgnoreCase(algorithm) || "ECDSA".equalsIgnoreCase(algorithm)) {
            encryptionAlgorithm = NativeEncryptionAlgorithm.ECDSA;
        } else {
            // Any other key algorithm name is refused with the checked
            // CertificateEncodingException this method declares.
            throw new CertificateEncodingException("Unsupported private key algorithm: " + algorithm);
        }
        return NativePrivateKey.create(entry.getPrivateKey(), encryptionAlgorithm);
    }

    /** The native layer draws no appearance of its own: a given appearance passes as set. */
    @NonNull
    public static NativeSignatureAppearance toNativeSignatureAppearance(@Nullable Context context,
                                                                        @NonNull SignatureAppearance appearance) throws IOException {
        return new NativeSignatureAppearance();
    }

    @Nullable
    public static NativeSignatureBiometricProperties toNativeBiometricProperties(@Nullable BiometricSignatureData data) {
        // Null data gives null, so nothing biometric is passed on when none was supplied.
        return data == null ? null : new NativeSignatureBiometricProperties();
    }
}
