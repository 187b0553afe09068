/*
 * Signs a signature form field in two passes. First it writes a copy of the document to a
 * temporary file with placeholder signature contents. Then it reopens that copy, finds the same
 * field by its fully qualified name, asks the subclass for the real signature contents and signs
 * into the caller's destination. signFormFieldAsync checks the license and defers the whole flow
 * onto the IO scheduler, so the work starts only on subscription. The temporary stream is closed
 * once preparation ends and the temporary file is deleted once signing ends, whether it succeeds
 * or fails.
 */
package com.pspdfkit.signatures.signers;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.document.PdfDocumentLoader;
import com.pspdfkit.exceptions.PSPDFKitNotInitializedException;
import com.pspdfkit.forms.FormElement;
import com.pspdfkit.forms.SignatureFormField;
import com.pspdfkit.internal.Modules;
import com.pspdfkit.internal.Preconditions;
import com.pspdfkit.signatures.pkcs7.PlaceholderSignatureContents;
import com.pspdfkit.signatures.pkcs7.SignatureContents;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;

public abstract class PreparedDocumentSigner extends FormFieldSigner {

    /**
     * Null when the single-argument constructor was used; prepareAndSign then falls back to the
     * application context and fails if that is also null.
     */
    @Nullable
    final private Context context;

    protected PreparedDocumentSigner(@NonNull final String signerIdentifier) {
        super(signerIdentifier);
        context = null;
    }

    protected PreparedDocumentSigner(@NonNull final Context context, @NonNull final String signerIdentifier) {
        super(signerIdentifier);
        Preconditions.checkNotNull(context, "context");
        this.context = context;
    }

    /**
     * Creates the signature contents for the prepared document.
     *
     * @param options            Signing options.
     * @param preparedDocument   File of the prepared document to be signed.
     * @param document           The opened prepared document.
     * @param signatureFormField Signature form field to be signed.
     * @return The signature contents.
     */
    @NonNull
    abstract protected SignatureContents createSignatureContents(@NonNull final SignerOptions options,
                                                        @NonNull final File preparedDocument,
                                                        @NonNull final PdfDocument document,
                                                        @NonNull final SignatureFormField signatureFormField);

    /**
     * Second pass: the field in options belongs to the original document, so the matching field is
     * looked up by its fully qualified name in the reopened temporary copy, and the subclass
     * receives that copy.
     */
    private CompletableSource signPreparedDocument(@NonNull final Context context,
                                               @NonNull final File preparedDocument,
                                               @NonNull final SignerOptions options) throws Exception {
        final PdfDocument document = PdfDocumentLoader.openDocument(context, Uri.fromFile(preparedDocument));

        final FormElement formField = document.getFormProvider()
                .getFormElementWithFullyQualifiedName(options.signatureFormField.getFullyQualifiedName());
        // Either check failing means the prepared copy cannot be signed as requested, so the whole
        // Completable errors before the subclass is called.
        if (formField == null) {
            throw new IllegalStateException("Can't retrieve form field to sign in prepared document.");
        }
        if (!(formField instanceof SignatureFormField)) {
            throw new IllegalStateException("Form field to sign must be a signature field.");
        }
        final SignatureFormField signatureFormField = (SignatureFormField) formField;

        final SignatureContents contents = createSignatureContents(options, preparedDocument, document, signatureFormField);

        // The result is annotated non-null, but an implementation may still return null; this
        // turns that into an immediate error.
        Preconditions.checkNotNull(contents, "Returned SignatureContents cannot be null");

        // The signed output goes to options.destination, not to the temporary file, which is
        // deleted afterwards.
        return signFormFieldToStream(signatureFormField, contents, options.destination);
    }

    private CompletableSource prepareAndSign(@NonNull final SignerOptions options) throws Exception {
        Context context = this.context;
        if (context == null) {
            context = Modules.getApplicationContext();
        }
        if (context == null) {
            throw new PSPDFKitNotInitializedException("PSPDFKit must be initialized before signing!");
        }
        // Path creation can return null, so this fails before any file or stream is opened.
        final String temporaryOutputDocumentPath = Preconditions.createTemporaryFilePath(context, ".pdf_preparedSignature");
        if (temporaryOutputDocumentPath == null) {
            throw new IllegalStateException("Failed to create temporary file as a destination for document prepared for signing");
        }
        final File temporaryOutputDocument = new File(temporaryOutputDocumentPath);
        // Opened here, on subscription, so each subscription gets its own temporary file; the
        // first doFinally closes it once preparation terminates.
        final FileOutputStream temporaryOutputStream = new FileOutputStream(temporaryOutputDocument);
        // Save current Context for use in lambda expression below.
        final Context currentContext = context;

        // The document is first prepared into a temporary file with placeholder contents, then signed.
        return prepareSignatureAsync(
                new SignerOptions.SignerOptionsBuilder(
                        options,
                        temporaryOutputStream)
                        .setBiometricSignatureData(null)
                        .setSignatureContents(new PlaceholderSignatureContents())
                        .build()
        ).doFinally(temporaryOutputStream::close)
                .andThen(Completable.defer(() -> signPreparedDocument(currentContext, temporaryOutputDocument, options)))
                .doFinally(temporaryOutputDocument::delete);
    }

    /**
     * The license is checked synchronously when this is called, before any deferred work; the rest
     * runs on the IO scheduler when subscribed.
     */
    @NonNull
    @Override
    public Completable signFormFieldAsync(@NonNull final SignerOptions options) {
        checkLicense();
        // Deferring means the temporary file, stream and native calls are created only on
        // subscription, and anew for each subscriber.
        final Completable completable = Completable.defer(() -> prepareAndSign(options));
        Modules.getSchedulerProvider();
        return completable.subscribeOn(Schedulers.io());
    }
}
