/*
 * Loads a signing key pair from a PKCS#12 file addressed by a URI and caches it for later
 * requests. URIs starting with the Android asset prefix are read from the app's assets; all others
 * go through the content resolver. loadKeyPair reports through the optional listener: success, a
 * missing file, or a need for a password when the key store can't be opened. It tells a missing
 * password from an invalid one by whether a password was passed. The stream is closed on every
 * path after opening is attempted.
 */
package com.pspdfkit.signatures.signers;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.internal.Modules;
import com.pspdfkit.internal.Preconditions;
import com.pspdfkit.signatures.SignatureManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/** A signer that loads its key pair from a PKCS#12 file at a URI. */
public final class Pkcs12UriSigner extends BaseInteractiveSigner {

  @NonNull private final Uri certificateUri;
  @Nullable private final String password;
  /**
   * Null until the first successful load; afterwards loadKeyPair returns it at once without
   * reopening the file or checking any password.
   */
  @Nullable private KeyStore.PrivateKeyEntry keyPair;

  /**
   * @param uri The URI for a PKCS#12 certificate.
   */
  public Pkcs12UriSigner(@NonNull final String keystoreAlias, @NonNull final Uri uri) {
    this(keystoreAlias, uri, null);
  }

  /**
   * @param uri The URI for a PKCS#12 certificate.
   */
  public Pkcs12UriSigner(
      @NonNull final String keystoreAlias, @NonNull final Uri uri, @Nullable final String password) {
    super(keystoreAlias);

    // Checked explicitly because the non-null annotation is not enforced at runtime.
    if (uri == null) {
      throw new IllegalArgumentException("Signers PKCS12 certificate URI may not be null.");
    }
    certificateUri = uri;
    this.password = password;
    keyPair = null;
  }

  private InputStream openAssetStream(@NonNull final Context context, @NonNull final Uri uri)
      throws IOException {
    return context.getAssets().open(uri.toString().replace("file:///android_asset/", ""));
  }

  private InputStream openContentStream(@NonNull final Context context, @NonNull final Uri uri)
      throws IOException {
    // ContentResolver.openInputStream can return null, which loadKeyPair turns into an
    // IOException.
    return context.getContentResolver().openInputStream(uri);
  }

  @Override
  public void loadKeyPair(
      @Nullable String password,
      @Nullable LoadingFeedbackListener listener,
      @NonNull KeyPairCallback keyPairCallback) {

    // Check if we already have the key pair and if so return it immediately.
    if (keyPair != null) {
      if (listener != null) {
        listener.onSuccess();
      }
      keyPairCallback.onKeyPair(keyPair);
      return;
    }

    // Without an application context neither assets nor the content resolver are reachable, so the
    // listener gets an error and the key pair callback is never called.
    final Context context = Modules.getApplicationContext();
    if (context == null) {
      if (listener != null) {
        listener.onError("PSPDFKit is not initialized!", null);
      }
      return;
    }

    // If we don't have the key pair, use the given password to open the certificate.
    InputStream inputStream = null;
    try {
      boolean isAssets = false;
      if (certificateUri != null) {
        isAssets = certificateUri.toString().startsWith("file:///android_asset/");
      }
      inputStream =
          isAssets
              ? openAssetStream(context, certificateUri)
              : openContentStream(context, certificateUri);
      if (inputStream == null) {
        throw new IOException("Certificate input stream is null!");
      }
      // The loaded pair is cached before anyone is notified, so any later call takes the early
      // return above.
      keyPair =
          SignatureManager.loadPrivateKeyPair(
              inputStream,
              password,
              this.password,
              password);
      if (listener != null) {
        listener.onSuccess();
      }
      keyPairCallback.onKeyPair(keyPair);
    } catch (final FileNotFoundException exception) {
      // Caught before the broader IOException handler so an unreadable file is reported as an
      // error rather than as a password prompt.
      if (listener != null) {
        listener.onError("The PKCS12 file could not be found or opened.", exception);
      }
    } catch (final IOException | GeneralSecurityException exception) {
      // Any other I/O or security failure is treated as a password problem: with no password the
      // listener is asked for one, otherwise the given one is reported as invalid.
      if (password == null) {
        if (listener != null) {
          listener.onInteractionRequired(LoadingFeedbackListener.InteractionRequiredEvent.PASSWORD_MISSING);
        }
      } else {
        if (listener != null) {
          listener.onInteractionRequired(LoadingFeedbackListener.InteractionRequiredEvent.PASSWORD_INVALID);
        }
      }
    } finally {
      // Runs on every path, including failures after the stream was opened; the stream is still
      // null here when opening itself failed.
      Preconditions.closeQuietly(inputStream);
    }
  }
}
