package com.pspdfkit.signatures.pkcs7;

import androidx.annotation.NonNull;

/**
 * A {@link SignatureContents} implementation that returns {@code new byte[]{0}}.
 */
public class PlaceholderSignatureContents implements SignatureContents {

  /**
   * The hash is ignored. The single zero byte only fills the contents slot while the document is
   * being prepared.
   */
  @NonNull
  @Override
  public byte[] createContents(@NonNull final byte[] hash) {
    return new byte[] {0};
  }
}
