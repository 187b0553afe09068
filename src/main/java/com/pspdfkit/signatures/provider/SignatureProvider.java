package com.pspdfkit.signatures.provider;

import androidx.annotation.NonNull;

import com.pspdfkit.signatures.EncryptionAlgorithm;
import com.pspdfkit.signatures.HashAlgorithm;
import com.yubico.yubikit.core.application.BadResponseException;
import com.yubico.yubikit.core.smartcard.ApduException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * This interface allows you to create a class that implements your own signature provider, which
 * signs data during the signing process.
 */
public interface SignatureProvider {

  /**
   * @return the {@link EncryptionAlgorithm} followed by this {@link SignatureProvider} when signing
   *     arbitrary data.
   */
  @NonNull
  EncryptionAlgorithm getEncryptionAlgorithm();

  /**
   * Sign arbitrary binary data with your signature provider.
   *
   * @param data Data to be signed.
   * @param hashAlgorithm Hash algorithm to use when signing.
   * @return The signed data, or {@code null} if the signing process failed.
   */
  @NonNull
  byte[] sign(@NonNull final byte[] data, @NonNull final HashAlgorithm hashAlgorithm) throws BadResponseException, ApduException, IOException, NoSuchAlgorithmException;
}
