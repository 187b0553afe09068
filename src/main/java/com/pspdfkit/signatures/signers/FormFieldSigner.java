package com.pspdfkit.signatures.signers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.pspdfkit.exceptions.InvalidPSPDFKitLicenseException;
import com.pspdfkit.forms.SignatureFormField;
import com.pspdfkit.internal.CertificateConverter;
import com.pspdfkit.internal.Modules;
import com.pspdfkit.internal.NativeConverters;
import com.pspdfkit.internal.OutputStreamDataSink;
import com.pspdfkit.internal.Preconditions;
import com.pspdfkit.internal.SignatureContentsAdapter;
import com.pspdfkit.internal.ThreadUtils;
import com.pspdfkit.internal.jni.NativeDataSink;
import com.pspdfkit.internal.jni.NativeDocumentSignatureMetadata;
import com.pspdfkit.internal.jni.NativeDocumentSigner;
import com.pspdfkit.internal.jni.NativeDocumentSignerCallback;
import com.pspdfkit.internal.jni.NativeDocumentSignerStatus;
import com.pspdfkit.internal.jni.NativeX509Certificate;
import com.pspdfkit.signatures.SigningFailedException;
import com.pspdfkit.signatures.SigningStatus;
import com.pspdfkit.signatures.pkcs7.SignatureContents;
import com.pspdfkit.signatures.provider.SignatureProvider;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.schedulers.Schedulers;

import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

/**
 * Signs form fields that are of type {@link SignatureFormField}.
 **/
public abstract class FormFieldSigner {

    /**
     * Display name associated with this signer.
     */
    @NonNull private final String displayName;

    /**
     * Protected constructor that sets the display name associated with this signer.
     *
     * @param displayName Display name of the signature provider
     */
    protected FormFieldSigner(@NonNull String displayName) {
        Preconditions.requireArgumentNotNull(displayName, "displayName");
        this.displayName = displayName;
    }

    @NonNull
    private SigningFailedException createSigningFailedException(@NonNull NativeDocumentSignerStatus status,
                                                                @Nullable String errorMessage) {
        SigningStatus signingStatus = NativeConverters.convertEnum(status, SigningStatus.class);
        return new SigningFailedException(signingStatus, errorMessage);
    }

    /**
     * Builds a fresh native signer for this call and hands it finished signature contents instead
     * of a certificate, so no certificate selection happens. The outcome reaches the emitter only
     * through the callback, never through a return value.
     */
    private void embedSignature(
            SignatureFormField signatureFormField,
            SignatureContents signatureContents,
            OutputStream outputStream,
            CompletableEmitter emitter) throws Exception {

        NativeDocumentSigner nativeDocumentSigner = NativeDocumentSigner.create();
        nativeDocumentSigner.embedSignatureContentsInFormField(
            signatureFormField.getInternal().getNativeFormField(),
            new SignatureContentsAdapter(signatureContents),
            new OutputStreamDataSink(outputStream),
            createSignerCallback(emitter));
    }

    /**
     * Prepares the field for contents that get embedded later. The data source has no signature
     * provider and no biometric data, so only the appearance and signer tag can reach the native
     * side at this stage.
     */
    private void prepareFormFieldForSigning(SignerOptions options, CompletableEmitter emitter) throws Exception {
        NativeDocumentSigner nativeDocumentSigner = NativeDocumentSigner.create();
        nativeDocumentSigner.setDataSource(
            new SignerDataSource(
                null,
                options.signatureAppearance,
                null,
                options.signerTag));
        // Metadata is optional. When it is null the native side gets null rather than an empty
        // metadata object.
        nativeDocumentSigner.prepareFormFieldToBeSigned(
            options.signatureFormField.getInternal().getNativeFormField(),
            new SignatureContentsAdapter(options.signatureContents),
            new OutputStreamDataSink(options.destination),
            options.signatureMetadata != null ? new NativeDocumentSignatureMetadata(
                options.signatureMetadata.getSignerName(),
                options.signatureMetadata.getSignatureReason(),
                options.signatureMetadata.getSignatureLocation())
                : null,
            createSignerCallback(emitter));
    }

    /**
     * Signs the form field using the certificate that has been selected.
     *
     * @param options The signer options used for an actual signing.
     */
    private void signWithCertificate(
            SignerOptions options, CompletableEmitter emitter, SignatureProvider signatureProvider, X509Certificate x509Certificate) {
        // Failures here are reported through the emitter, not rethrown, because this runs inside
        // the selection callback. An exception escaping it would otherwise land in
        // selectCertificateAndSign's catch or in the caller's thread.
        try {
            // Checks run before any native object is created, so a null certificate, field or
            // destination fails the emitter without starting native work.
            Preconditions.requireArgumentNotNull(x509Certificate, "certificate");
            Preconditions.requireArgumentNotNull(options.signatureFormField, "signatureFormField");
            Preconditions.requireArgumentNotNull(options.destination, "destination");

            // Convert to the Native certificate.
            NativeX509Certificate nativeX509Certificate = CertificateConverter.toNativeCertificate(x509Certificate, false);

            // Create the native signer object.
            NativeDocumentSigner nativeDocumentSigner = NativeDocumentSigner.create();
            // Unlike preparation, this data source carries the provider and the biometric data as
            // well.
            nativeDocumentSigner.setDataSource(
                new SignerDataSource(
                    signatureProvider,
                    options.signatureAppearance,
                    options.biometricSignatureData,
                    options.signerTag));

            // Start the asynchronous signing operation.
            nativeDocumentSigner.signFormElementAsync(
                options.signatureFormField.getInternal().getNativeFormField(),
                nativeX509Certificate,
                new OutputStreamDataSink(options.destination),
                options.signatureMetadata != null ? new NativeDocumentSignatureMetadata(
                    options.signatureMetadata.getSignerName(),
                    options.signatureMetadata.getSignatureReason(),
                    options.signatureMetadata.getSignatureLocation())
                    : null,
                new SignerDelegate(signatureProvider),
                createSignerCallback(emitter));

        } catch (Exception e) {
            // Writing to a disposed emitter is skipped so a cancelled subscriber gets no late
            // error.
            if (!emitter.isDisposed()) {
                emitter.onError(new SigningFailedException(e));
            }
        }
    }

    /**
     * Any exception thrown synchronously by selectCertificate, including one thrown inside the
     * selection callback, is turned into a SigningFailedException on the emitter. If
     * selectCertificate never invokes its callback, the emitter is never signalled and the
     * Completable never terminates.
     */
    private void selectCertificateAndSign(SignerOptions options, CompletableEmitter emitter) throws Exception {

        try {
            selectCertificate((signatureProvider, x509Certificate) ->
                signWithCertificate(options, emitter, signatureProvider, x509Certificate));
        } catch (Exception e) {
            if (!emitter.isDisposed()) {
                emitter.onError(new SigningFailedException(e));
            }
        }
    }

    /**
     * Maps the single native completion into exactly one terminal event. Every status other than
     * SIGNED is an error, and the data sink and LTV chunks are ignored. Both branches check
     * isDisposed, so a cancelled subscription receives nothing.
     */
    @NonNull
    private NativeDocumentSignerCallback createSignerCallback(@NonNull CompletableEmitter emitter) {
        return new NativeDocumentSignerCallback() {
            @Override
            public void complete(
                @NonNull NativeDocumentSignerStatus nativeDocumentSignerStatus,
                @Nullable NativeDataSink nativeDataSink,
                @Nullable String errorMessage,
                @Nullable ArrayList<Long> ltvChunks) {

                if (nativeDocumentSignerStatus != NativeDocumentSignerStatus.SIGNED) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(
                            createSigningFailedException(
                                nativeDocumentSignerStatus,
                                errorMessage));
                    }
                } else {
                    if (!emitter.isDisposed()) {
                        emitter.onComplete();
                    }
                }
            }
        };
    }

    /**
     * Package-private so subclasses in this package can reuse the same license gate. It throws
     * immediately, before any Completable is built, so callers see the failure at call time rather
     * than on subscription.
     */
    void checkLicense() {
        if (!Modules.getLicenseFeatures().hasDigitalSignatureFeature()) {
            throw new InvalidPSPDFKitLicenseException("Signing form fields requires digital signature feature in your license!");
        }
    }

    /**
     * Creates a completable that embeds the provided signature contents into the provided signature form field.
     *
     * @param signatureFormField A signature form field that needs to be signed.
     * @param signatureContents The signature contents.
     * @param destination The output stream where the signed document is written to.
     * @return Created completable for the async signing operation.
     */
    @NonNull
    public final Completable signFormFieldToStream(
            @NonNull SignatureFormField signatureFormField,
            @NonNull SignatureContents signatureContents,
            @NonNull OutputStream destination) {

        // The license is checked before the arguments, so an unlicensed call fails with the
        // license exception even when arguments are null.
        checkLicense();
        Preconditions.requireNotNull(signatureFormField, "signatureFormField");
        Preconditions.requireNotNull(signatureContents, "contents");
        Preconditions.requireNotNull(destination, "destination");
        // The work is deferred until subscription, and each subscription runs it again with a new
        // native signer.
        Completable completable =
            Completable.create(c -> embedSignature(signatureFormField, signatureContents, destination, c));
        Modules.getThreadPool();
        return completable.subscribeOn(Schedulers.io());
    }

    /** @return The display name associated with this signer. */
    @NonNull
    public final String getDisplayName() {
        return displayName;
    }

    /**
     * Asynchronously prepares the signature form field for signing.
     *
     * @param options previously retrieved signature form field and options, including signature contents.
     * @return A Completable that will complete once the preparation is done or fail if there was an error.
     */
    @NonNull
    public final Completable prepareSignatureAsync(
            @NonNull SignerOptions options) {
        checkLicense();
        Preconditions.requireNotNull(options, "Signer options may not be null.");
        // The form field and destination are not checked here. They are guaranteed non-null only
        // by the builder's constructor.
        Preconditions.requireNotNull(options.signatureContents, "Signature contents may not be null.");

        Completable completable = Completable.create((CompletableEmitter emitter) -> prepareFormFieldForSigning(options, emitter));
        Modules.getThreadPool();
        return completable.subscribeOn(Schedulers.io());
    }

    /**
     * Signs a signature form field with the provided signer options.
     * This method is blocking and may not be called from the main thread.
     *
     * @param options All options that are required for signing are encapsulated into Options object.
     * @throws SigningFailedException If signing fails, this exception is thrown.
     **/
    @WorkerThread
    public final void signFormField(@NonNull SignerOptions options) {
        ThreadUtils.ensureBackgroundThread("signFormField() may not be called from the main thread.");
        // This blocks until the async Completable terminates. Its error propagates from this call,
        // which is why the main thread is rejected first.
        signFormFieldAsync(options).blockingAwait();
    }

    /**
     * Asynchronously signs a signature form field with the provided signer options. The Completable will complete once
     * the signature is done. If it fails for any reason, an appropriate exception will be sent to the Completable's observer.
     *
     * @param options All options that are required for signing.
     * @return A Completable that will complete once the signature is done or fail if any error occurs while signing.
     */
    @NonNull
    public Completable signFormFieldAsync(
            @NonNull SignerOptions options) {
        checkLicense();
        // This is not final, so a subclass may replace the whole flow. signFormField delegates
        // here, so such an override also changes the blocking path.
        Completable completable = Completable.create((CompletableEmitter emitter) -> selectCertificateAndSign(options, emitter));
        Modules.getThreadPool();
        return completable.subscribeOn(Schedulers.io());
    }

    /**
     * The custom signature form field signer classes must supply their way of choosing the certificate.
     *
     * This method will get called in the context of the {@link #signFormField(SignerOptions)} call.
     *
     * @param certificateSelectionCallback Calling onCertificateSelected, when the certificate has been selected.
     */
    protected void selectCertificate(@NonNull CertificateSelectionCallback certificateSelectionCallback) {

    }

    /**
     * Callback interface used for notifying about selected certificate.
     */
    public interface CertificateSelectionCallback {

        /**
         * Called when a certificate has been selected.
         *
         * @param signatureProvider The signature provider that was used for certificate selection.
         * @param certificate The selected certificate.
         */
        void onCertificateSelected(@NonNull SignatureProvider signatureProvider, @NonNull X509Certificate certificate);
    }

}
