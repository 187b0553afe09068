/*
 * Answers the native signer's per-field queries with values fixed at construction: the provider's
 * encryption algorithm, a converted appearance, biometric properties and a size estimate. Every
 * query ignores the field name, so one instance gives the same answer for any field. All
 * conversion happens eagerly in the constructor, so conversion failures surface when the instance
 * is built rather than during signing.
 */
package com.pspdfkit.signatures.signers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.internal.Modules;
import com.pspdfkit.internal.jni.NativeDocumentSignerDataSource;
import com.pspdfkit.internal.jni.NativeEncryptionAlgorithm;
import com.pspdfkit.internal.jni.NativeHashAlgorithm;
import com.pspdfkit.internal.jni.NativeSignatureAppearance;
import com.pspdfkit.internal.jni.NativeSignatureBiometricProperties;
import com.pspdfkit.internal.NativeConverters;
import com.pspdfkit.internal.Preconditions;
import com.pspdfkit.signatures.BiometricSignatureData;
import com.pspdfkit.signatures.EncryptionAlgorithm;
import com.pspdfkit.signatures.SignatureAppearance;
import com.pspdfkit.signatures.SigningFailedException;
import com.pspdfkit.signatures.provider.SignatureProvider;

import java.io.IOException;

class SignerDataSource extends NativeDocumentSignerDataSource {

  /**
   * Stays null when no signature provider is given; otherwise set once in the constructor.
   */
  @Nullable private NativeEncryptionAlgorithm encryptionAlgorithm = null;

  @Nullable private NativeSignatureAppearance appearance = null;

  @Nullable private final NativeSignatureBiometricProperties biometricProperties;

  @Nullable private final Integer estimatedSize;

  SignerDataSource(
      @Nullable final SignatureProvider signatureProvider,
      @Nullable final SignatureAppearance appearance,
      @Nullable final BiometricSignatureData biometricSignatureData,
      @Nullable final Integer signatureSizeEstimation) {

    if (signatureProvider != null) {
      final EncryptionAlgorithm unsafeEncryptionAlgorithm =
          signatureProvider.getEncryptionAlgorithm();
      // A provider that returns null for its algorithm makes construction fail here rather than
      // passing null to the converter.
      Preconditions.checkNotNull(
          unsafeEncryptionAlgorithm,
          "Signature provider returned null when asked for encryption algorithm.");
      encryptionAlgorithm = NativeConverters.toNativeEncryptionAlgorithm(unsafeEncryptionAlgorithm);
    }
    if (appearance != null) {
      // Conversion uses the application context; an IOException is rethrown as
      // SigningFailedException, so it escapes from the constructor.
      try {
        this.appearance =
            NativeConverters.toNativeSignatureAppearance(Modules.getApplicationContext(), appearance);
      } catch (IOException exception) {
        throw new SigningFailedException(exception);
      }
    }
    // Converted unconditionally, including when the biometric data argument is null.
    biometricProperties = NativeConverters.toNativeBiometricProperties(biometricSignatureData);
    estimatedSize = signatureSizeEstimation;
  }

  @Nullable
  @Override
  public NativeEncryptionAlgorithm signatureEncryptionAlgorithm(@NonNull String fullyQualifiedName) {
    return encryptionAlgorithm;
  }

  @Nullable
  @Override
  public NativeHashAlgorithm signatureHashAlgorithm(@NonNull String fullyQualifiedName) {
    // Returns null for every field; this class never sets a hash algorithm.
    return null;
  }

  @Nullable
  @Override
  public NativeSignatureBiometricProperties signatureBiometricProperties(@NonNull String fullyQualifiedName) {
    return biometricProperties;
  }

  @Nullable
  @Override
  public NativeSignatureAppearance signatureAppearance(@NonNull String fullyQualifiedName) {
    return appearance;
  }

  @Nullable
  @Override
  public Integer signatureEstimatedSize(@NonNull String fullyQualifiedName) {
    // Passed through unchanged; null when the caller supplied no estimate.
    return estimatedSize;
  }
}
