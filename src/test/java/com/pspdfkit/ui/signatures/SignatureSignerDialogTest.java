package com.pspdfkit.ui.signatures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.pspdfkit.callbacks.DocumentSigningListener;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.document.PdfDocumentLoader;
import com.pspdfkit.exceptions.InvalidPSPDFKitLicenseException;
import com.pspdfkit.forms.SignatureFormField;
import com.pspdfkit.signatures.SigningFixtures;
import com.pspdfkit.signatures.SignatureManager;
import com.pspdfkit.signatures.signers.PrivateKeySigner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * The kit's signing dialog: it finds the signature field again through its widget annotation (page and object number
 * of the stored PDF) and the signer through its registered identifier, and reports the outcome to the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class SignatureSignerDialogTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private AppCompatActivity activity;
    private PdfDocument document;
    private SignatureFormField field;
    private PrivateKeySigner signer;

    @Before
    public void setUp() throws Exception {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        activity = controller.setup().get();

        signer = new PrivateKeySigner("pivd", SigningFixtures.selfSignedKeyEntry());

        File pdf = folder.newFile("form.pdf");
        SigningFixtures.writeFormWithSignatureField(pdf, 2);
        document = PdfDocumentLoader.openDocument(activity, Uri.fromFile(pdf));
        field = (SignatureFormField) document.getFormProvider().getFormElementWithFullyQualifiedName("Signature1");
    }

    @After
    public void tearDown() {
        SignatureManager.removeSigner("pivd");
    }

    /** Records what the dialog reports. */
    private static final class Outcome implements DocumentSigningListener {
        Uri signed;
        Throwable error;
        boolean cancelled;

        @Override public void onDocumentSigned(Uri signedDocumentUri) { signed = signedDocumentUri; }
        @Override public void onDocumentSigningError(Throwable exception) { error = exception; }
        @Override public void onSigningCancelled() { cancelled = true; }
    }

    @Test
    public void theDialogSignsTheFieldOfItsWidgetWithTheRegisteredSignerAndReportsTheKitsLicenceRefusal() throws Exception {
        assertEquals(1, field.getFormElement().getAnnotation().getPageIndex());
        SignatureManager.addSigner("pivd", signer);
        Outcome outcome = new Outcome();
        FragmentManager fragments = activity.getSupportFragmentManager();

        SignatureSignerDialog.showSigner(fragments,
                new SignatureSignerDialog.Options.Builder(document, field, signer).build(), outcome);
        for (int i = 0; i < 200 && outcome.error == null && outcome.signed == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // The kit holds no digital-signature licence: the signing stops at the check, the listener hears why.
        assertTrue(String.valueOf(outcome.error), outcome.error instanceof InvalidPSPDFKitLicenseException);
        assertNull(outcome.signed);
        assertNull(fragments.findFragmentByTag("com.pspdfkit.ui.dialog.SignatureSignerDialog.FRAGMENT_TAG"));
    }

    @Test
    public void aSignerThatIsNotRegisteredIsRefused() {
        try {
            new SignatureSignerDialog.Options.Builder(document, field, signer);
            fail("an unregistered signer was taken");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("SignatureManager#addSigner()"));
        }
    }
}
