package com.pspdfkit.signatures.pkcs7;

import androidx.annotation.NonNull;

/**
 * Interface for an object which creates signature contents from a hash.
 */
public interface SignatureContents {

  /**
   * Returns signature contents for given {@code digest}
   *
   * @param digest Hash used to create the signature contents.
   */
  @NonNull
  byte[] createContents(@NonNull final byte[] digest);
}
