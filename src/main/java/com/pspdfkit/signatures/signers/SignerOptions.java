package com.pspdfkit.signatures.signers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.forms.SignatureFormField;
import com.pspdfkit.internal.Preconditions;
import com.pspdfkit.signatures.BiometricSignatureData;
import com.pspdfkit.signatures.SignatureAppearance;
import com.pspdfkit.signatures.SignatureMetadata;
import com.pspdfkit.signatures.pkcs7.SignatureContents;

import java.io.OutputStream;

/**
 * This class contains the options used for form field signing.
 */
public class SignerOptions {

    /** The form field that is signed. */
    @NonNull
    public final SignatureFormField signatureFormField;

    /** The destination for the signed document. */
    @NonNull
    public final OutputStream destination;

    /**
     * Optional biometric data, passed to the signer data source only during certificate-based
     * signing. It cannot be combined with signatureContents.
     */
    @Nullable
    public final BiometricSignatureData biometricSignatureData;

    /**
     * Optional appearance, used both when preparing a field and when signing it with a
     * certificate.
     */
    @Nullable
    public final SignatureAppearance signatureAppearance;

    /**
     * Optional metadata. When null, no metadata object is sent to the native signer.
     */
    @Nullable
    public final SignatureMetadata signatureMetadata;

    /**
     * Required by prepareSignatureAsync, which rejects null. It cannot be combined with
     * biometricSignatureData.
     */
    @Nullable
    public final SignatureContents signatureContents;

    /**
     * Optional tag forwarded to the signer data source. Null means none is set.
     */
    @Nullable
    public final Integer signerTag;

    /**
     * Private constructor, instances must be created using the builder.
     */
    private SignerOptions(
            @NonNull SignatureFormField signatureFormField,
            @NonNull OutputStream destination,
            @Nullable BiometricSignatureData biometricSignatureData,
            @Nullable SignatureAppearance signatureAppearance,
            @Nullable SignatureMetadata signatureMetadata,
            @Nullable SignatureContents signatureContents,
            @Nullable Integer signerTag) {

        // Custom contents and biometric data exclude each other. The builder checks this in both
        // setters, and the check is repeated here so a copy made through the copying builder
        // constructor still obeys it.
        Preconditions.requireArgument(signatureContents == null || biometricSignatureData == null,
            "signatureContents and biometricSignatureData can't be used together.");

        this.signatureFormField = signatureFormField;
        this.destination = destination;
        this.biometricSignatureData = biometricSignatureData;
        this.signatureAppearance = signatureAppearance;
        this.signatureMetadata = signatureMetadata;
        this.signatureContents = signatureContents;
        this.signerTag = signerTag;
    }

    /**
     * A helper class for building options.
     */
    public static class SignerOptionsBuilder {

        /** The form field that is signed. */
        @NonNull
        private final SignatureFormField signatureFormField;

        /** The destination for the signed document. */
        @NonNull
        private final OutputStream destination;

        @Nullable
        private BiometricSignatureData biometricSignatureData;

        @Nullable
        private SignatureAppearance signatureAppearance;

        @Nullable
        private SignatureMetadata signatureMetadata;

        @Nullable
        private SignatureContents signatureContents;

        @Nullable
        private Integer signerTag;

        /**
         * Creates a new {@link SignerOptionsBuilder} instance which builds {@link SignerOptions} for the provided {@link SignatureFormField}.
         * @param signatureFormField Form field for which options are built.
         * @param destination The destination for the signed document.
         */
        public SignerOptionsBuilder(
                @NonNull SignatureFormField signatureFormField,
                @NonNull OutputStream destination) {
            Preconditions.requireArgumentNotNull(signatureFormField, "signatureFormField");
            Preconditions.requireArgumentNotNull(destination,"destination");
            this.signatureFormField = signatureFormField;
            this.destination = destination;
        }

        /**
         * Sets biometric signature data.
         * @param biometricSignatureData Biometric signature data to use.
         */
        @NonNull
        public SignerOptionsBuilder setBiometricSignatureData(@Nullable BiometricSignatureData biometricSignatureData) {
            // Setting null is always allowed, so either value can be cleared. Setting a non-null
            // value is rejected while contents are set, regardless of the order in which the
            // setters are called.
            Preconditions.requireArgument(biometricSignatureData == null || this.signatureContents == null,
                    "Can't set biometric signature data when custom signature contents are used.");
            this.biometricSignatureData = biometricSignatureData;
            return this;
        }

        /**
         * Builds {@link SignerOptions} instance.
         * @return A new instance of {@link SignerOptions}.
         */
        @NonNull
        public SignerOptions build() {
            // build can be called repeatedly. Each call yields an independent immutable snapshot
            // of the current builder values.
            return new SignerOptions(
                this.signatureFormField,
                this.destination,
                this.biometricSignatureData,
                this.signatureAppearance,
                this.signatureMetadata,
                this.signatureContents,
                this.signerTag);
        }

        /**
         * Sets the signer tag.
         * @param signerTag Tag data for signer provider.
         */
        @NonNull
        public SignerOptionsBuilder setSignerTag(@Nullable Integer signerTag) {
            this.signerTag = signerTag;
            return this;
        }

        /**
         * Sets the appearance of the applied signature.
         * @param signatureAppearance Signature appearance to use.
         */
        @NonNull
        public SignerOptionsBuilder setSignatureAppearance(@Nullable SignatureAppearance signatureAppearance) {
            this.signatureAppearance = signatureAppearance;
            return this;
        }

        /**
         * Sets custom signature contents. Can't be combined with biometric signature data.
         * @param signatureContents Signature contents to use.
         */
        @NonNull
        public SignerOptionsBuilder setSignatureContents(@Nullable SignatureContents signatureContents) {
            // This mirrors the check in setBiometricSignatureData. Clear the other value first to
            // switch between the two modes.
            Preconditions.requireArgument(biometricSignatureData == null || signatureContents == null,
                    "Custom signature contents can't be used together with biometric signature data");
            this.signatureContents = signatureContents;
            return this;
        }

        /**
         * Sets metadata. See {@link SignatureMetadata}.
         * @param signatureMetadata Signature metadata which should be used during signing.
         */
        @NonNull
        public SignerOptionsBuilder setSignatureMetadata(@Nullable SignatureMetadata signatureMetadata) {
            this.signatureMetadata = signatureMetadata;
            return this;
        }

        /**
         * Creates new instance of {@link SignerOptionsBuilder} with the same values as the provided {@link SignerOptions}.
         *
         * @param signerOptions Signer options to copy.
         * @param destination The destination for the signed document.
         */
        public SignerOptionsBuilder(@NonNull SignerOptions signerOptions, @NonNull OutputStream destination) {
            // The destination is not null-checked here, unlike in the primary constructor. Every
            // other value is copied by reference from the source options.
            Preconditions.requireArgumentNotNull(signerOptions, "signerOptions");
            this.signatureFormField = signerOptions.signatureFormField;
            this.destination = destination;
            this.biometricSignatureData = signerOptions.biometricSignatureData;
            this.signatureAppearance = signerOptions.signatureAppearance;
            this.signatureMetadata = signerOptions.signatureMetadata;
            this.signatureContents = signerOptions.signatureContents;
            this.signerTag = signerOptions.signerTag;
        }

    }
}
