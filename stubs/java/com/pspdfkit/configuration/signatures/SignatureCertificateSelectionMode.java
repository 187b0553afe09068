package com.pspdfkit.configuration.signatures;

/*
 * Stand-in for the certificate selection mode of the PDF kit's signature picker (its renderer UI is not rebuilt): only the type the signature options keep;
 * no value is named by the project's code.
 */
public enum SignatureCertificateSelectionMode {
}
