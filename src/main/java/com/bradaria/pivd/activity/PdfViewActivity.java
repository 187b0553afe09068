/*
 * Opens the shared PDF with PSPDFKit at creation; the sign button then starts a chain of
 * callbacks. authenticate shows the biometric prompt or PinInputDialog, onPinVerified asks for a
 * file name, and onFileNameEntered finds the signature field and runs PdfSigner. PDFBox reads the
 * form's field tree from the same URI to get the signature field's fully qualified name, which is
 * then looked up in the PSPDFKit document. As the SessionProvider, the activity gives the signer a
 * YubiKey PIV session through useSession.
 */
package com.bradaria.pivd.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.database.Cursor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;

import app.yubikey.YubikeyCertManager;

import com.bradaria.pivd.AppUtil;
import com.bradaria.pivd.BiometricUtil;
import com.bradaria.pivd.R;
import com.bradaria.pivd.fragment.SignedDocsFragment;
import com.bradaria.pivd.fragment.dialog.FileNameInputDialog;
import com.bradaria.pivd.fragment.dialog.PinInputDialog;
import com.bradaria.pivd.pdfSigning.SessionProvider;
import com.bradaria.pivd.pdfSigning.exceptions.PdfSigningException;
import com.bradaria.pivd.task.PdfSigner;
import com.bradaria.pivd.task.PivdManagedConfig;
import com.lanrilor.util.LanriLorLog;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.document.PdfDocumentLoader;
import com.pspdfkit.forms.FormElement;
import com.pspdfkit.forms.SignatureFormField;
import com.yubico.yubikit.piv.PivSession;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Shows a shared PDF and signs it: after the PIN (or the device's biometric when the console
 * enables it) and a name for the signed copy, the document's signature field is signed with the
 * signing credential into the signed-documents folder. A YubiKey credential signs through the
 * YubiKey prompt, which hands the PIV session to the signer.
 */
public class PdfViewActivity extends AppCompatActivity implements SessionProvider, PinInputDialog.PinInputListener,
        FileNameInputDialog.FileNameInputListener {
    private static final String TAG = "PdfViewActivity";

    /**
     * Taken from EXTRA_STREAM, the key CredentialsListActivity forwards, or else from the intent
     * data. If it is null, signing cannot proceed.
     */
    private Uri documentUri;
    /**
     * Stays null when the URI is missing or fails to open, which makes authenticate return without
     * doing anything.
     */
    private PdfDocument document;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        documentUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        if (documentUri == null) {
            documentUri = getIntent().getData();
        }
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(this);
        name.setText(documentUri != null ? displayName(documentUri) : getString(R.string.unknown));
        content.addView(name);
        // Documents opened from the signed-documents page are view only, so no sign button is
        // added.
        if (!getIntent().getBooleanExtra(SignedDocsFragment.EXTRA_FROM_SIGNED_DOCS_PAGE, false)) {
            Button sign = new Button(this);
            sign.setText(R.string.pdf_signing_save);
            sign.setOnClickListener(v -> authenticate());
            content.addView(sign);
        }
        setContentView(content);
        if (documentUri != null) {
            try {
                document = PdfDocumentLoader.openDocument(this, documentUri);
            } catch (IOException e) {
                LanriLorLog.error(TAG, "PDF could not be opened.", e);
                Toast.makeText(this, R.string.pdf_signing_failed_signed_doc_load_failure, Toast.LENGTH_LONG).show();
            }
        }
    }

    private String displayName(Uri uri) {
        // Asks the content provider for the display name. A provider that rejects the query throws
        // a RuntimeException, which is logged, and the method falls through to the fallback.
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            LanriLorLog.warn(TAG, "No display name for the document.");
        }
        // Fallback name: a URI ending in /docs/report.pdf with no display name yields report.pdf,
        // and a URI with no path segment gives its full string.
        String last = uri.getLastPathSegment();
        return last != null ? last : uri.toString();
    }

    /** The PIN, or the device's biometric when the console enables it and the device has one. */
    private void authenticate() {
        if (document == null) {
            return;
        }
        // A stored PIN is needed even when the biometric path would be used, so an unset PIN stops
        // here with a message to set one.
        if (TextUtils.isEmpty(AppUtil.getInstance(this).getStoredPin())) {
            Toast.makeText(this, R.string.pdf_signing_set_pin, Toast.LENGTH_LONG).show();
            return;
        }
        if (PivdManagedConfig.isBiometricAuthenticationEnabled() && BiometricUtil.isBiometricAvailable(this)) {
            Fragment host = new Fragment();
            // commitNow attaches the host fragment right away, before the prompt is shown on it.
            getSupportFragmentManager().beginTransaction().add(host, "biometric").commitNow();
            BiometricUtil.showBiometricPrompt(this, host, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                    onPinVerified();
                }

                @Override
                public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                    // Any biometric error, a cancel included, falls back to the PIN dialog.
                    PinInputDialog.newInstance().show(getSupportFragmentManager(), "pin");
                }
            });
        } else {
            PinInputDialog.newInstance().show(getSupportFragmentManager(), "pin");
        }
    }

    @Override
    public void onPinVerified() {
        // Passes the document's display name to the file name dialog.
        FileNameInputDialog.newInstance(displayName(documentUri)).show(getSupportFragmentManager(), "filename");
    }

    @Override
    public void onFileNameEntered(@NonNull String fileName) {
        File signedDocsDir = AppUtil.getInstance(this).getSignedDocsDir();
        if (signedDocsDir == null) {
            Toast.makeText(this, R.string.pdf_signing_failed_space_not_available, Toast.LENGTH_LONG).show();
            return;
        }
        // The .pdf suffix is checked without regard to case: Report.PDF stays as it is, and report
        // becomes report.pdf.
        String outputName = fileName.toLowerCase().endsWith(".pdf") ? fileName : fileName + ".pdf";
        try {
            SignatureFormField field = signatureField();
            // Signing runs on this thread. The signed documents list opens, and this screen
            // finishes, only when sign returns without throwing.
            new PdfSigner(new PdfSigner.PdfSigningParams(this, field, new File(signedDocsDir, outputName))).sign();
            startActivity(new Intent(this, SignedDocumentsActivity.class));
            finish();
        } catch (PdfSigningException e) {
            // A PdfSigningException carries a message for the user, shown as it is. Any other
            // failure is logged and shown as a generic load failure.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        } catch (IOException | RuntimeException e) {
            LanriLorLog.error(TAG, "PDF signing failed.", e);
            Toast.makeText(this, R.string.pdf_signing_failed_signed_doc_load_failure, Toast.LENGTH_LONG).show();
        }
    }

    /** The document's first signature field, found by its name in the document's form. */
    private SignatureFormField signatureField() throws IOException {
        // Opens the document's stream again for PDFBox on each call. Both the stream and the
        // PDDocument are closed on leaving the block.
        try (InputStream in = getContentResolver().openInputStream(documentUri);
             PDDocument pdf = PDDocument.load(in)) {
            PDAcroForm form = pdf.getDocumentCatalog().getAcroForm();
            if (form != null) {
                for (PDField field : form.getFieldTree()) {
                    if (field instanceof PDSignatureField) {
                        // A signature field that PSPDFKit does not give back as a
                        // SignatureFormField is skipped, and the walk goes on.
                        FormElement element = document.getFormProvider().getFormElementWithFullyQualifiedName(field.getFullyQualifiedName());
                        if (element instanceof SignatureFormField) {
                            return (SignatureFormField) element;
                        }
                    }
                }
            }
        }
        // Reached when the form is missing or has no matching field; onFileNameEntered shows this
        // message as a toast.
        throw new PdfSigningException(getString(R.string.pdf_signing_failed_signed_doc_load_failure));
    }

    /** Runs the block with the PIV session of the YubiKey the user presents. */
    @Override
    public void useSession(@NonNull Function1<? super PivSession, Unit> block) {
        // The Kotlin function type must return Unit, so the call to block is wrapped to return
        // Unit.INSTANCE.
        Intent prompt = YubikeyCertManager.INSTANCE.createPendingIntent(this, session -> {
            block.invoke(session);
            return Unit.INSTANCE;
        });
        if (prompt != null) {
            startActivity(prompt);
        } else {
            // With no prompt intent, the block runs at once with a null session.
            block.invoke(null);
        }
    }
}
