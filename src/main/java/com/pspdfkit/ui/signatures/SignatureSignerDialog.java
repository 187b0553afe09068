/*
 * Runs digital signing of one signature form field behind a password dialog fragment. showSigner
 * packs the field's widget annotation, the signer's identifier and the signing options into
 * fragment arguments; onCreate restores them and looks the signer up in SignatureManager. The
 * document and listener are held only in fields, so after recreation attachDocument and
 * attachDocumentSigningListener must supply them again. startSigning runs once the password
 * dialog, document and signer are all present. It saves the document if asked, signs into a
 * temporary PDF file on the document's scheduler, and reports the file Uri or the error on the
 * main thread.
 */
package com.pspdfkit.ui.signatures;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.pspdfkit.annotations.WidgetAnnotation;
import com.pspdfkit.callbacks.DocumentSigningListener;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.forms.FormField;
import com.pspdfkit.forms.SignatureFormField;
import com.pspdfkit.internal.NativeFormDocument;
import com.pspdfkit.internal.ParceledAnnotation;
import com.pspdfkit.internal.Preconditions;
import com.pspdfkit.internal.Utilities;
import com.pspdfkit.internal.ui.dialog.signatures.PasswordDialog;
import com.pspdfkit.signatures.BiometricSignatureData;
import com.pspdfkit.signatures.SignatureAppearance;
import com.pspdfkit.signatures.SignatureManager;
import com.pspdfkit.signatures.SignatureMetadata;
import com.pspdfkit.signatures.signers.FormFieldSigner;
import com.pspdfkit.signatures.signers.InteractiveSigner;
import com.pspdfkit.signatures.signers.SignerOptions;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SignatureSignerDialog extends DialogFragment {
    /**
     * Tag used both to show the dialog and to find an existing instance, so at most one instance
     * is found per FragmentManager.
     */
    private static final String FRAGMENT_TAG = "com.pspdfkit.ui.dialog.SignatureSignerDialog.FRAGMENT_TAG";
    private static final String FORM_FIELD_KEY = "PSPDFKit.FormField";
    private static final String SIGNER_IDENTIFIER_KEY = "PSPDFKit.SignerIdentifier";
    private static final String BIOMETRIC_SIGNATURE_DATA_KEY = "PSPDFKit.BiometricSignatureData";
    private static final String SIGNATURE_APPEARANCE_KEY = "PSPDFKit.SignatureAppearance";
    private static final String SIGNATURE_METADATA_KEY = "PSPDFKit.SignatureMetadata";
    private static final String SAVE_DOCUMENT_BEFORE_SIGNING_KEY = "PSPDFKit.SaveDocumentBeforeSigning";
    /**
     * Held only in memory and not put in the arguments, so it is lost when the fragment is
     * recreated until attachDocumentSigningListener runs again.
     */
    @Nullable
    private DocumentSigningListener documentSigningListener;
    /**
     * Set only through setDocument; until then startSigning does nothing.
     */
    @Nullable
    private NativeFormDocument document;
    @Nullable
    private BiometricSignatureData biometricSignatureData;
    @Nullable
    private SignatureAppearance signatureAppearance;
    @Nullable
    private SignatureMetadata signatureMetadata;
    /**
     * Widget annotation of the target field, read from the arguments in onCreate; a missing value
     * fails the precondition there.
     */
    @NonNull
    private ParceledAnnotation parceledAnnotation;
    /**
     * Created in onCreateDialog; its being null is one of the conditions that keep startSigning
     * from running.
     */
    private PasswordDialog passwordDialog;
    /**
     * Resolved lazily from parceledAnnotation on the first startSigning run that passes its null
     * checks, then reused on later runs.
     */
    @Nullable
    private SignatureFormField formField;
    @Nullable
    private FormFieldSigner signer;
    /**
     * When the key is absent from the arguments, Bundle.getBoolean gives false here, although the
     * builder defaults to true.
     */
    private boolean saveDocumentBeforeSigning;
    /**
     * True between onStart and onStop; onDismiss uses it to report a cancellation only while the
     * dialog is visible.
     */
    private boolean started = false;
    /**
     * Stays non-null once signing has been subscribed, until onDestroy clears it; onDismiss treats
     * non-null as "signing was started".
     */
    @Nullable
    private Disposable signingSubscription = null;

    /**
     * Immutable set of inputs for showSigner; only the builder can create it.
     */
    public static class Options {
        @NonNull
        public final PdfDocument document;
        @Nullable
        public final BiometricSignatureData biometricSignatureData;
        @NonNull
        public final SignatureFormField formField;
        @NonNull
        public final String signerIdentifier;
        @Nullable
        public final SignatureAppearance signatureAppearance;
        @Nullable
        public final SignatureMetadata signatureMetadata;
        public final boolean saveDocumentBeforeSigning;

        public static class Builder {
            @Nullable
            private BiometricSignatureData biometricSignatureData;
            @NonNull
            private final PdfDocument document;
            @NonNull
            private final SignatureFormField formField;
            @Nullable
            private SignatureAppearance signatureAppearance;
            @Nullable
            private SignatureMetadata signatureMetadata;
            @NonNull
            private final String signerIdentifier;
            /**
             * Defaults to true, so unsaved changes are written before signing unless turned off.
             */
            private boolean saveDocumentBeforeSigning = true;

            public Builder(@NonNull PdfDocument pdfDocument, @NonNull SignatureFormField signatureFormField, @NonNull FormFieldSigner formFieldSigner) {
                Preconditions.requireArgumentNotNull(pdfDocument, "document");
                Preconditions.requireArgumentNotNull(signatureFormField, "formField");
                Preconditions.requireArgumentNotNull(formFieldSigner, "signer");
                // Only the signer's registered identifier is kept, because the fragment looks the
                // signer up again by it in onCreate; a signer not added to SignatureManager fails
                // here.
                String signerIdentifier = Preconditions.requireArgumentNotNull(Utilities.getSignerIdentifier(formFieldSigner), "signerIdentifier", "The provided signer must be registered with the SignatureManager using SignatureManager#addSigner().");
                this.document = pdfDocument;
                this.formField = signatureFormField;
                this.signerIdentifier = signerIdentifier;
            }

            public Options build() {
                return new Options(this.document, this.formField, this.signerIdentifier, this.biometricSignatureData, this.signatureAppearance, this.signatureMetadata, this.saveDocumentBeforeSigning);
            }

            public Builder setBiometricSignatureData(@Nullable BiometricSignatureData biometricSignatureData) {
                this.biometricSignatureData = biometricSignatureData;
                return this;
            }

            public Builder setSaveDocumentBeforeSigning(boolean saveDocumentBeforeSigning) {
                this.saveDocumentBeforeSigning = saveDocumentBeforeSigning;
                return this;
            }

            public Builder setSignatureAppearance(@Nullable SignatureAppearance signatureAppearance) {
                this.signatureAppearance = signatureAppearance;
                return this;
            }

            public Builder setSignatureMetadata(@Nullable SignatureMetadata signatureMetadata) {
                this.signatureMetadata = signatureMetadata;
                return this;
            }
        }

        /**
         * The null checks repeat the builder's, guarding the values again at construction.
         */
        private Options(@NonNull PdfDocument pdfDocument, @NonNull SignatureFormField signatureFormField, @NonNull String signerIdentifier, @Nullable BiometricSignatureData biometricSignatureData, @Nullable SignatureAppearance signatureAppearance, @Nullable SignatureMetadata signatureMetadata, boolean saveDocumentBeforeSigning) {
            Preconditions.requireArgumentNotNull(pdfDocument, "document");
            Preconditions.requireArgumentNotNull(signatureFormField, "formField");
            Preconditions.requireArgumentNotNull(signerIdentifier, "signerIdentifier");
            this.document = pdfDocument;
            this.formField = signatureFormField;
            this.signerIdentifier = signerIdentifier;
            this.biometricSignatureData = biometricSignatureData;
            this.signatureAppearance = signatureAppearance;
            this.signatureMetadata = signatureMetadata;
            this.saveDocumentBeforeSigning = saveDocumentBeforeSigning;
        }
    }

    /**
     * Hooks an InteractiveSigner's loading feedback to the password dialog and replaces the dialog
     * listener from onCreateDialog. With this listener, an entered password unlocks the signer
     * instead of restarting signing. Other signer types keep the listener that calls startSigning.
     */
    private void configureInteractiveSigner() {
        FormFieldSigner formFieldSigner = this.signer;
        if (formFieldSigner instanceof InteractiveSigner) {
            final InteractiveSigner interactiveSigner = (InteractiveSigner) formFieldSigner;
            interactiveSigner.setLoadingFeedbackListener(new InteractiveSigner.LoadingFeedbackListener() {
                private void dismissLoadingState() throws Exception {
                    SignatureSignerDialog.this.passwordDialog.showLoadingCompleted();
                }

                private void handleInteractionRequired(InteractiveSigner.LoadingFeedbackListener.InteractionRequiredEvent interactionRequiredEvent) throws Exception {
                    // Only the two password events change the dialog; any other event is ignored.
                    switch (interactionRequiredEvent) {
                        case PASSWORD_MISSING:
                            SignatureSignerDialog.this.passwordDialog.showPasswordMissing();
                            break;
                        case PASSWORD_INVALID:
                            SignatureSignerDialog.this.passwordDialog.showPasswordInvalid();
                            break;
                    }
                }

                private void showLoadingMessage(String message) throws Exception {
                    SignatureSignerDialog.this.passwordDialog.showMessage(message);
                }

                @Override
                public void onSuccess() {
                    // Each callback wraps its dialog update in a Completable subscribed on the
                    // main thread, so the view is touched there whatever thread calls the
                    // listener.
                    Completable.fromAction(() -> dismissLoadingState()).subscribeOn(AndroidSchedulers.mainThread()).subscribe();
                }

                @Override
                public void onInteractionRequired(InteractiveSigner.LoadingFeedbackListener.InteractionRequiredEvent interactionRequiredEvent) {
                    Completable.fromAction(() -> handleInteractionRequired(interactionRequiredEvent)).subscribeOn(AndroidSchedulers.mainThread()).subscribe();
                }

                @Override
                public void onError(@NonNull String message, @Nullable Throwable error) {
                    Completable.fromAction(() -> showLoadingMessage(message)).subscribeOn(AndroidSchedulers.mainThread()).subscribe();
                }
            });
            this.passwordDialog.setListener(new PasswordDialog.Listener() {
                @Override
                public void onPasswordCanceled() {
                    SignatureSignerDialog.this.dismiss();
                }

                @Override
                public void onPasswordEntered(@NonNull String password) {
                    // Hands the password to the signer, which reports the outcome back through the
                    // loading feedback listener above.
                    interactiveSigner.unlockWithPassword(password);
                }
            });
        }
    }

    /**
     * Dismisses before calling the listener, and signingSubscription is non-null here, so
     * onDismiss does not also report a cancellation.
     */
    private void notifyDocumentSigned(File file) throws Exception {
        dismiss();
        DocumentSigningListener listener = this.documentSigningListener;
        if (listener != null) {
            listener.onDocumentSigned(Uri.fromFile(file));
        }
    }

    /**
     * Mirrors notifyDocumentSigned: the dialog closes first, then the error is passed on.
     */
    private void notifySigningError(Throwable error) throws Exception {
        dismiss();
        DocumentSigningListener listener = this.documentSigningListener;
        if (listener != null) {
            listener.onDocumentSigningError(error);
        }
    }

    /**
     * Reconnects a shown dialog to its document after recreation; the cast requires a
     * NativeFormDocument, and this may start signing at once. Does nothing when no dialog with the
     * tag exists.
     */
    public static void attachDocument(@NonNull FragmentManager fragmentManager, @NonNull PdfDocument pdfDocument) {
        SignatureSignerDialog signatureSignerDialog = (SignatureSignerDialog) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (signatureSignerDialog != null) {
            signatureSignerDialog.setDocument((NativeFormDocument) pdfDocument);
        }
    }

    public static void attachDocumentSigningListener(@NonNull FragmentManager fragmentManager, @Nullable DocumentSigningListener listener) {
        SignatureSignerDialog signatureSignerDialog = (SignatureSignerDialog) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (signatureSignerDialog != null) {
            signatureSignerDialog.setDocumentSigningListener(listener);
        }
    }

    private void setDocumentSigningListener(DocumentSigningListener listener) {
        this.documentSigningListener = listener;
    }

    /**
     * Reuses a dialog already registered under the tag. In that case the passed options and
     * listener are ignored; use attachDocumentSigningListener to change the listener. A new
     * instance gets its document here. The startSigning that setDocument triggers returns early
     * because passwordDialog is still null. Signing actually begins in onCreateDialog.
     */
    public static void showSigner(@NonNull FragmentManager fragmentManager, @NonNull Options options, @Nullable DocumentSigningListener listener) {
        SignatureSignerDialog signatureSignerDialog = (SignatureSignerDialog) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (signatureSignerDialog == null) {
            SignatureSignerDialog newDialog = new SignatureSignerDialog();
            Bundle bundle = new Bundle();
            bundle.putParcelable(FORM_FIELD_KEY, new ParceledAnnotation(options.formField.getFormElement().getAnnotation()));
            bundle.putString(SIGNER_IDENTIFIER_KEY, options.signerIdentifier);
            bundle.putParcelable(BIOMETRIC_SIGNATURE_DATA_KEY, options.biometricSignatureData);
            bundle.putParcelable(SIGNATURE_APPEARANCE_KEY, options.signatureAppearance);
            bundle.putParcelable(SIGNATURE_METADATA_KEY, options.signatureMetadata);
            bundle.putBoolean(SAVE_DOCUMENT_BEFORE_SIGNING_KEY, options.saveDocumentBeforeSigning);
            newDialog.setArguments(bundle);
            newDialog.setDocumentSigningListener(listener);
            newDialog.setDocument((NativeFormDocument) options.document);
            signatureSignerDialog = newDialog;
        }
        // Prevents showing the same fragment twice when an instance already exists and is added.
        if (!signatureSignerDialog.isAdded()) {
            signatureSignerDialog.show(fragmentManager, FRAGMENT_TAG);
        }
    }

    /**
     * Storing the document also tries to start signing, which succeeds only if the dialog view and
     * signer already exist.
     */
    private void setDocument(@NonNull NativeFormDocument nativeFormDocument) {
        this.document = nativeFormDocument;
        startSigning();
    }

    private void startSigning() {
        // Called from setDocument, onCreateDialog and a password entry, so whichever of these
        // supplies the last missing piece starts the work.
        if (this.passwordDialog != null && this.document != null && this.signer != null) {
            if (this.formField == null) {
                // Resolve the signature form field from the parceled widget annotation.
                FormField annotationFormField = ((WidgetAnnotation) this.parceledAnnotation.getAnnotation(this.document).blockingGet()).getFormField();
                // A widget without a form field leaves nothing to sign, so the dialog closes
                // silently.
                if (annotationFormField == null) {
                    dismissAllowingStateLoss();
                    return;
                }
                this.formField = (SignatureFormField) annotationFormField.getFormField();
            }
            try {
                String tempFilePath = Preconditions.getTemporaryFilePath(requireContext(), "pdf");
                if (tempFilePath != null) {
                    final File file = new File(tempFilePath);
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    configureInteractiveSigner();
                    // With saving turned off a ready true value stands in for the save result, so
                    // the chain has the same shape either way; signDocument ignores the value.
                    Single<Boolean> saveResult = this.saveDocumentBeforeSigning ? this.document.saveIfModifiedAsync() : Single.just(Boolean.valueOf(true));
                    final SignerOptions signerOptions = new SignerOptions.SignerOptionsBuilder(this.formField, fileOutputStream).setBiometricSignatureData(this.biometricSignatureData).setSignatureAppearance(this.signatureAppearance).setSignatureMetadata(this.signatureMetadata).build();
                    // Disposes any earlier signing chain first, so re-entering startSigning after
                    // a password entry never leaves two signings writing to files.
                    Utilities.safelyDispose(this.signingSubscription);
                    // The stream is closed in doFinally on success, error or disposal. subscribeOn
                    // moves the save and signing off the caller's thread, and observeOn brings the
                    // result back to the main thread for dismiss and the listener.
                    this.signingSubscription = saveResult.flatMapCompletable((io.reactivex.functions.Function<Boolean, CompletableSource>) bool -> signDocument(signerOptions, bool))
                            .doFinally(fileOutputStream::close)
                            .subscribeOn(this.document.getScheduler(3))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(() -> notifyDocumentSigned(file), error -> notifySigningError(error));
                    return;
                }
                // A null path from getTemporaryFilePath ends up in the catch below like any other
                // setup failure.
                throw new IOException("Could not create temporary file for document signing.");
            } catch (Exception e) {
                DocumentSigningListener listener = this.documentSigningListener;
                if (listener != null) {
                    listener.onDocumentSigningError(e);
                }
            }
        }
    }

    /**
     * The save result is not used; signing proceeds whether or not anything was saved.
     */
    private CompletableSource signDocument(SignerOptions signerOptions, Boolean bool) throws Exception {
        return this.signer.signFormFieldAsync(signerOptions);
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        // Arguments must come from showSigner; getArguments() is dereferenced without a null
        // check.
        this.parceledAnnotation = (ParceledAnnotation) getArguments().getParcelable(FORM_FIELD_KEY);
        Preconditions.requireArgumentNotNull(this.parceledAnnotation, "parceledAnnotation", "Make sure to only start this dialog using SignatureSignerDialog#show(FragmentManager, Options, DocumentSigningListener)");
        this.signer = SignatureManager.getSigners().get(getArguments().getString(SIGNER_IDENTIFIER_KEY));
        this.biometricSignatureData = (BiometricSignatureData) getArguments().getParcelable(BIOMETRIC_SIGNATURE_DATA_KEY);
        this.signatureAppearance = (SignatureAppearance) getArguments().getParcelable(SIGNATURE_APPEARANCE_KEY);
        this.signatureMetadata = (SignatureMetadata) getArguments().getParcelable(SIGNATURE_METADATA_KEY);
        // An identifier no longer registered with SignatureManager closes the dialog; the
        // remaining arguments are still read.
        if (this.signer == null) {
            dismissAllowingStateLoss();
        }
        this.saveDocumentBeforeSigning = getArguments().getBoolean(SAVE_DOCUMENT_BEFORE_SIGNING_KEY);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle bundle) {
        // The password view is created before startSigning is called, because startSigning returns
        // early while it is null.
        this.passwordDialog = new PasswordDialog(requireContext());
        this.passwordDialog.setListener(new PasswordDialog.Listener() {
            @Override
            public void onPasswordCanceled() {
                SignatureSignerDialog.this.dismiss();
            }

            @Override
            public void onPasswordEntered(@NonNull String password) {
                // Entering a password restarts the whole flow; configureInteractiveSigner
                // overrides this for interactive signers.
                SignatureSignerDialog.this.startSigning();
            }
        });
        startSigning();
        return new AlertDialog.Builder(requireContext()).setCancelable(true).setTitle(com.pspdfkit.R.string.pspdf__certificate).setView(this.passwordDialog).create();
    }

    @Override
    public void onDestroy() {
        // Disposing here stops a running signing when the fragment is destroyed, which also closes
        // the output stream through doFinally.
        super.onDestroy();
        Utilities.safelyDispose(this.signingSubscription);
        this.signingSubscription = null;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // Reports a cancellation only for a visible dialog that never subscribed a signing chain,
        // for example the user cancelling before the document was attached.
        if (this.started && this.signingSubscription == null) {
            DocumentSigningListener listener = this.documentSigningListener;
            if (listener != null) {
                listener.onSigningCancelled();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        this.started = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        this.started = false;
    }

    /**
     * Public no-argument constructor, which the fragment framework uses to recreate the dialog;
     * callers go through showSigner.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public SignatureSignerDialog() {
    }
}
