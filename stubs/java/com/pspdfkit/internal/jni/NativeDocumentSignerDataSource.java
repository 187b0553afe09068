package com.pspdfkit.internal.jni;

/*
 * Stand-in for the PDF kit's native core (not available as a library): only the members the
 * kit's Java layer calls.
 */
public abstract class NativeDocumentSignerDataSource {

    public abstract NativeEncryptionAlgorithm signatureEncryptionAlgorithm(String fullyQualifiedName);

    public abstract NativeHashAlgorithm signatureHashAlgorithm(String fullyQualifiedName);

    public abstract NativeSignatureBiometricProperties signatureBiometricProperties(String fullyQualifiedName);

    public abstract NativeSignatureAppearance signatureAppearance(String fullyQualifiedName);

    public abstract Integer signatureEstimatedSize(String fullyQualifiedName);
}
