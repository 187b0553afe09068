/*
 * Signs digests with a key store private key by converting it once to a native key and calling the
 * native signer for each request. The encryption algorithm is read from the converted key at
 * construction and reported unchanged afterwards.
 */
package com.pspdfkit.signatures.provider;

import androidx.annotation.NonNull;

import com.pspdfkit.internal.jni.NativeDocumentSigner;
import com.pspdfkit.internal.jni.NativePrivateKey;
import com.pspdfkit.internal.NativeConverters;
import com.pspdfkit.internal.Preconditions;
import com.pspdfkit.signatures.EncryptionAlgorithm;
import com.pspdfkit.signatures.HashAlgorithm;

import java.security.KeyStore;
import java.security.cert.CertificateEncodingException;

/**
 * A {@link SignatureProvider} that signs by handing the private key over to the native layer.
 */
public class NativeSignatureProvider implements SignatureProvider {

  /**
   * Converted once in the constructor; sign reuses it for every call.
   */
  private final @NonNull NativePrivateKey privateKey;
  private final @NonNull EncryptionAlgorithm algorithm;

  public NativeSignatureProvider(@NonNull final KeyStore.PrivateKeyEntry privateKey) throws CertificateEncodingException {
    Preconditions.requireArgumentNotNull(privateKey, "privateKey");
    this.privateKey = NativeConverters.toNativePrivateKey(privateKey);
    // Derived from the converted native key rather than supplied by the caller, so it reflects the
    // key's own type.
    this.algorithm = NativeConverters.toEncryptionAlgorithm(this.privateKey.encryptionAlgorithm());
  }

  @NonNull
  @Override
  public EncryptionAlgorithm getEncryptionAlgorithm() {
    return algorithm;
  }

  @NonNull
  @Override
  public byte[] sign(@NonNull final byte[] digest, @NonNull final HashAlgorithm hashAlgorithm) {
    // The Java hash algorithm is converted to its native counterpart on each call, while the
    // digest bytes are passed through as given.
    return NativeDocumentSigner.signData(digest, privateKey, NativeConverters.toNativeHashAlgorithm(hashAlgorithm));
  }
}
