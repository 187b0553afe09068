package com.pspdfkit.signatures.signers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.internal.Preconditions;
import com.pspdfkit.signatures.provider.NativeSignatureProvider;

import java.security.KeyStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * Intermediate class for implementing an interactive signer workflow that can ask for the password
 * to decrypt a key pair before signing the form.
 */
public abstract class BaseInteractiveSigner extends FormFieldSigner implements InteractiveSigner {

  /**
   * Set through setLoadingFeedbackListener. While it is null, load errors are not reported
   * anywhere.
   */
  @Nullable private LoadingFeedbackListener feedbackListener;

  /**
   * The pending selection. It is non-null only between selectCertificate and a successful
   * delivery.
   */
  @Nullable private CertificateSelectionCallback callback;

  protected BaseInteractiveSigner(@NonNull final String signerIdentifier) {
    super(signerIdentifier);
  }

  /** Hands the loaded key pair and its certificate to the pending certificate selection callback. */
  private synchronized void deliverKeyPair(@NonNull final KeyStore.PrivateKeyEntry keyPair) {
    // Does nothing when no selection is pending, so late or repeated key pairs are dropped.
    if (this.callback == null) return;
    final LoadingFeedbackListener listener = feedbackListener;
    try {
      // Created before the X.509 check, so a key conversion failure reaches the same listener
      // error as a wrong certificate type.
      final NativeSignatureProvider signatureProvider = new NativeSignatureProvider(keyPair);
      if (!(keyPair.getCertificate() instanceof X509Certificate)) {
        throw new CertificateEncodingException(
            "The certificate inside the private key must be a X.509" + " certificate.");
      }
      final X509Certificate certificate = (X509Certificate) keyPair.getCertificate();
      callback.onCertificateSelected(signatureProvider, certificate);
      // If our call back succeeds, remove it so that it's only called once.
      this.callback = null;
    } catch (final CertificateEncodingException exception) {
      if (listener != null) {
        listener.onError(
            "Error while extracting X.509 certificate from the private " + "key.", exception);
      }
    }
  }

  /**
   * Passed to loadKeyPair as the KeyPairCallback.
   */
  private void onKeyPairLoaded(KeyStore.PrivateKeyEntry privateKey) {
    Preconditions.requireArgumentNotNull(privateKey, "privateKey");
    deliverKeyPair(privateKey);
  }

  /**
   * @param password The password used to open the key store, or {@code null} if none is given.
   */
  private void loadWithPassword(@Nullable final String password) {
    loadKeyPair(password, feedbackListener, this::onKeyPairLoaded);
  }

  @Override
  public final void setLoadingFeedbackListener(@NonNull LoadingFeedbackListener listener) {
    Preconditions.requireArgumentNotNull(listener, "listener");
    this.feedbackListener = listener;
  }

  @Override
  public final void unlockWithPassword(@Nullable String password) {
    // Retries the load with the user's password. Delivery still goes to the callback saved by
    // selectCertificate.
    loadWithPassword(password);
  }

  @Override
  protected final void selectCertificate(@NonNull CertificateSelectionCallback callback) {
    Preconditions.requireArgumentNotNull(callback, "callback");
    // Stored before loading because loadKeyPair can deliver synchronously, as PrivateKeySigner
    // does.
    this.callback = callback;
    // The first attempt has no password. Implementations ask for one through the listener when it
    // is needed.
    loadWithPassword(null);
  }

  /**
   * Called once an attempt to provide the key pair is made.
   *
   * @param password An optional password that was provided by the user if requested through the
   *     {@link LoadingFeedbackListener#onInteractionRequired(LoadingFeedbackListener.InteractionRequiredEvent)} method.
   * @param loadingFeedbackListener A listener which allows you to notify the signing process of an
   *     error that occurred when attempting to load the key pair or if your implementation requires
   *     further interaction to complete this step.
   * @param keyPairCallback A callback that needs to be invoked after successfully loading the key
   *     pair.
   */
  protected abstract void loadKeyPair(
      @Nullable final String password,
      @Nullable final LoadingFeedbackListener loadingFeedbackListener,
      @NonNull final KeyPairCallback keyPairCallback);

  protected interface KeyPairCallback {

    /**
     * This must be invoked with the loaded {@link KeyStore.PrivateKeyEntry} after successfully
     * loading the key pair in {@link #loadKeyPair(String, LoadingFeedbackListener, KeyPairCallback)}.
     *
     * @param privateKey Previously loaded private key.
     */
    void onKeyPair(@NonNull final KeyStore.PrivateKeyEntry privateKey);
  }
}
