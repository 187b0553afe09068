package com.pspdfkit.internal;

import androidx.annotation.NonNull;

import com.pspdfkit.internal.jni.NativeSignatureContents;
import com.pspdfkit.signatures.pkcs7.SignatureContents;

/**
 * Lets the native signer ask the kit's SignatureContents for the contents to embed.
 */
public class SignatureContentsAdapter extends NativeSignatureContents {

    @NonNull
    private final SignatureContents signatureContents;

    public SignatureContentsAdapter(@NonNull SignatureContents signatureContents) {
        this.signatureContents = signatureContents;
    }

    @Override
    public byte[] signData(byte[] digest) {
        return signatureContents.createContents(digest);
    }
}
