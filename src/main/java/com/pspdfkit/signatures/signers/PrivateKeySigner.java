/*
 * Signs with a key pair supplied up front, so loading needs no password or I/O. The constructor
 * rejects entries without a private key or with a null or empty certificate chain. loadKeyPair
 * then reports success and delivers that same entry on every call, whatever password is passed.
 */
package com.pspdfkit.signatures.signers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.internal.Preconditions;

import java.security.KeyStore;

/**
 * A signer that signs a document with a key pair that is given in advance.
 */
public final class PrivateKeySigner extends BaseInteractiveSigner {

  @NonNull private final KeyStore.PrivateKeyEntry signingKeyPair;

  /**
   * @param signingKeyPair The key pair used when signing.
   */
  public PrivateKeySigner(
      @NonNull final String keystoreAlias, @NonNull final KeyStore.PrivateKeyEntry signingKeyPair) {

    super(keystoreAlias);

    Preconditions.requireArgumentNotNull(signingKeyPair, "signingKeyPair");
    Preconditions.requireArgumentNotNullWithMessage(
        signingKeyPair.getPrivateKey(),
        "signingKeyPair.getPrivateKey",
        "signingKeyPair is missing the required private key.");
    Preconditions.requireArgumentNotNullWithMessage(
        signingKeyPair.getCertificateChain(),
        "signingKeyPair.getCertificateChain()",
        "signingKeyPair is missing the required certificate chain.");

    // A non-null but empty chain passes the null check above, so its length is tested separately
    // to require at least one certificate.
    if (signingKeyPair.getCertificateChain().length < 1) {
      throw new IllegalArgumentException(
          "signingKeyPair is missing the required certificate chain.");
    }

    this.signingKeyPair = signingKeyPair;
  }

  @Override
  public void loadKeyPair(
      @Nullable String password,
      @Nullable LoadingFeedbackListener loadingFeedbackListener,
      @NonNull KeyPairCallback keyPairCallback) {
    // Success is reported to the listener before the key pair is handed to the callback.
    if (loadingFeedbackListener != null) {
      loadingFeedbackListener.onSuccess();
    }

    keyPairCallback.onKeyPair(signingKeyPair);
  }
}
