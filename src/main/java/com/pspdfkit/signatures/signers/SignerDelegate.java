/*
 * Bridges a native signing request to a SignatureProvider. It maps the native hash algorithm to
 * the public enum, calls the provider and reports through the callback. Each path completes the
 * callback once: true with the provider's bytes, or false with an empty array when the algorithm
 * has no mapping, the provider returns null, or the provider throws.
 */
package com.pspdfkit.signatures.signers;

import androidx.annotation.NonNull;

import com.pspdfkit.internal.jni.NativeAsyncSignatureCallback;
import com.pspdfkit.internal.jni.NativeDocumentSignerDelegate;
import com.pspdfkit.internal.jni.NativeHashAlgorithm;
import com.pspdfkit.internal.Preconditions;
import com.pspdfkit.signatures.HashAlgorithm;
import com.pspdfkit.signatures.provider.SignatureProvider;
import com.pspdfkit.utils.PdfLog;

/**
 * Native signer delegate that forwards signing of data to a {@link SignatureProvider}.
 */
class SignerDelegate extends NativeDocumentSignerDelegate {

  @NonNull private final SignatureProvider signatureProvider;

  SignerDelegate(@NonNull final SignatureProvider signatureProvider) {
    Preconditions.requireArgumentNotNull(signatureProvider, "signatureProvider");
    this.signatureProvider = signatureProvider;
  }

  @Override
  public void signData(
      @NonNull byte[] data,
      @NonNull NativeHashAlgorithm hashAlgorithm,
      final @NonNull NativeAsyncSignatureCallback callback) {
    HashAlgorithm result = null;
    if (hashAlgorithm != null) {
      // Native hash algorithms are mapped by their declaration order.
      switch (hashAlgorithm.ordinal()) {
        case 0:
          result = HashAlgorithm.MD5;
          break;
        case 1:
          result = HashAlgorithm.SHA160;
          break;
        case 2:
          result = HashAlgorithm.SHA224;
          break;
        case 3:
          result = HashAlgorithm.SHA256;
          break;
        case 4:
          result = HashAlgorithm.SHA384;
          break;
        case 5:
          result = HashAlgorithm.SHA512;
          break;
        // An ordinal outside 0 to 5 leaves result null and takes the failure path below; for
        // example, ordinal 3 yields SHA256.
        default:
          break;
      }
    }
    // Without a mapped algorithm the provider is never called; the failure is logged and reported
    // as false.
    if (result == null) {
      PdfLog.e(
          "PSPDFKit.Signatures",
          new IllegalStateException(
              "No matching HashAlgorithm found for NativeHashAlgorithm " + hashAlgorithm.name()),
          null);
      callback.complete(false, new byte[0]);
      return;
    }
    try {
      final byte[] signature = signatureProvider.sign(data, result);
      // A null signature is reported as a failure with an empty array instead of being handed to
      // the callback.
      if (signature == null) {
        PdfLog.e("PSPDFKit.Signatures", "SignatureProvider returned a null signature.");
        callback.complete(false, new byte[0]);
      } else {
        callback.complete(true, signature);
      }
    } catch (Exception exception) {
      PdfLog.e("PSPDFKit.Signatures", exception, "SignatureProvider threw exception while signing data.");
      callback.complete(false, new byte[0]);
    }
  }
}
