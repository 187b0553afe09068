/*
 * Implements SignatureOptions as an immutable holder of a picker orientation, a certificate
 * selection mode, a saving strategy and an optional default signer. The constructor rejects null
 * for the first three with a NullPointerException naming the field, while defaultSigner may be
 * null. equals, hashCode and toString all read the same four values. Two instances are equal
 * exactly when every pair matches, and two null signers count as a match.
 */
package com.pspdfkit.ui.signatures;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.configuration.forms.SignaturePickerOrientation;
import com.pspdfkit.configuration.signatures.SignatureCertificateSelectionMode;
import com.pspdfkit.configuration.signatures.SignatureSavingStrategy;

abstract class $AutoValue_SignatureOptions extends SignatureOptions {

  private final SignaturePickerOrientation signaturePickerOrientation;

  private final SignatureCertificateSelectionMode signatureCertificateSelectionMode;

  private final SignatureSavingStrategy signatureSavingStrategy;

  private final String defaultSigner;

  $AutoValue_SignatureOptions(
      SignaturePickerOrientation signaturePickerOrientation,
      SignatureCertificateSelectionMode signatureCertificateSelectionMode,
      SignatureSavingStrategy signatureSavingStrategy,
      @Nullable String defaultSigner) {
    if (signaturePickerOrientation == null) {
      throw new NullPointerException("Null signaturePickerOrientation");
    }
    this.signaturePickerOrientation = signaturePickerOrientation;
    if (signatureCertificateSelectionMode == null) {
      throw new NullPointerException("Null signatureCertificateSelectionMode");
    }
    this.signatureCertificateSelectionMode = signatureCertificateSelectionMode;
    if (signatureSavingStrategy == null) {
      throw new NullPointerException("Null signatureSavingStrategy");
    }
    this.signatureSavingStrategy = signatureSavingStrategy;
    // Stored without a check; callers must handle null from defaultSigner.
    this.defaultSigner = defaultSigner;
  }

  @Nullable
  @Override
  public String defaultSigner() {
    return defaultSigner;
  }

  @NonNull
  @Override
  public SignatureCertificateSelectionMode signatureCertificateSelectionMode()  {
    return signatureCertificateSelectionMode;
  }

  @NonNull
  @Override
  public SignaturePickerOrientation signaturePickerOrientation()  {
    return signaturePickerOrientation;
  }

  @NonNull
  @Override
  public SignatureSavingStrategy signatureSavingStrategy()  {
    return signatureSavingStrategy;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any SignatureOptions and compares through its accessors, so another implementation
    // with the same four values is equal.
    if (o instanceof SignatureOptions) {
      SignatureOptions that = (SignatureOptions) o;
      return (this.signaturePickerOrientation.equals(that.signaturePickerOrientation()))
           && (this.signatureCertificateSelectionMode.equals(that.signatureCertificateSelectionMode()))
           && (this.signatureSavingStrategy.equals(that.signatureSavingStrategy()))
           && ((this.defaultSigner == null) ? (that.defaultSigner() == null) : this.defaultSigner.equals(that.defaultSigner()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and then XORs in one field hash, so field order affects the
    // result. A null signer contributes 0, and int overflow simply wraps.
    int h = 1;
    h *= 1000003;
    h ^= this.signaturePickerOrientation.hashCode();
    h *= 1000003;
    h ^= this.signatureCertificateSelectionMode.hashCode();
    h *= 1000003;
    h ^= this.signatureSavingStrategy.hashCode();
    h *= 1000003;
    h ^= (defaultSigner == null) ? 0 : this.defaultSigner.hashCode();
    return h;
  }

  @Override
  public String toString() {
    // A missing signer prints as defaultSigner=null, because string concatenation turns null into
    // "null".
    return "SignatureOptions{"
         + "signaturePickerOrientation=" + signaturePickerOrientation + ", "
         + "signatureCertificateSelectionMode=" + signatureCertificateSelectionMode + ", "
         + "signatureSavingStrategy=" + signatureSavingStrategy + ", "
         + "defaultSigner=" + defaultSigner
      + "}";
  }

}
