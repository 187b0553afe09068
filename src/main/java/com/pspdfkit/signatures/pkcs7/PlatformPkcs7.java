/*
 * Wraps a native PKCS7 structure built from a precomputed digest, the private key of a key store
 * entry and that entry's X.509 certificate. create validates its inputs, converts the Java key and
 * certificate into native forms and asks the native layer for a detached PKCS7. getPkcs7 then
 * reads the encoded result back. The private constructor means instances come only from create.
 */
package com.pspdfkit.signatures.pkcs7;

import androidx.annotation.NonNull;

import com.pspdfkit.internal.jni.NativeFilterSubtype;
import com.pspdfkit.internal.jni.NativePlatformPKCS7;
import com.pspdfkit.internal.jni.NativePrivateKey;
import com.pspdfkit.internal.jni.NativeX509Certificate;
import com.pspdfkit.internal.NativeConverters;
import com.pspdfkit.internal.Preconditions;
import com.pspdfkit.signatures.HashAlgorithm;

import java.security.KeyStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Wrapper around a native PKCS7 signature.
 */
public class PlatformPkcs7 {

  @NonNull private final NativePlatformPKCS7 pkcs7;

  private PlatformPkcs7(@NonNull final NativePlatformPKCS7 pkcs7) {
    this.pkcs7 = pkcs7;
  }

  @NonNull
  public static PlatformPkcs7 create(
      @NonNull final byte[] digest,
      @NonNull final KeyStore.PrivateKeyEntry signingKey,
      @NonNull final HashAlgorithm hashAlgorithm)
      throws CertificateEncodingException {

    Preconditions.requireArgumentNotNull(digest, "digest");
    Preconditions.requireArgumentNotNull(signingKey, "privateKey");
    Preconditions.requireArgumentNotNull(hashAlgorithm, "hashAlgorithm");

    // getCertificate gives the entry's leaf certificate; only X.509 can be converted, so any other
    // type is rejected with CertificateEncodingException before native conversion starts.
    if (!(signingKey.getCertificate() instanceof X509Certificate)) {
      throw new CertificateEncodingException(
          "The certificate inside the private key must be a X.509 certificate.");
    }
    final NativeX509Certificate certificate =
        com.pspdfkit.internal.CertificateConverter.toNativeCertificate(
            (X509Certificate) signingKey.getCertificate(), false);
    final NativePrivateKey privateKey = NativeConverters.toNativePrivateKey(signingKey);

    // Only the leaf certificate goes into the list, not the rest of the entry's chain, and the
    // encryption algorithm is read from the converted native key rather than passed in by the
    // caller.
    final NativePlatformPKCS7 pkcs7 =
        NativePlatformPKCS7.create(
            NativeFilterSubtype.ADOBE_PKCS7_DETACHED,
            digest,
            privateKey,
            new ArrayList<>(Arrays.asList(certificate)),
            NativeConverters.toNativeHashAlgorithm(hashAlgorithm),
            privateKey.encryptionAlgorithm());

    return new PlatformPkcs7(pkcs7);
  }

  @NonNull
  public byte[] getPkcs7() {
    // Returns the encoded bytes produced by the native object.
    return pkcs7.data();
  }
}
