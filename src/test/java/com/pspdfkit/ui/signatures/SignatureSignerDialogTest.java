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
import com.pspdfkit.signatures.SignatureManager;
import com.pspdfkit.signatures.signers.PrivateKeySigner;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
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
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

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

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=PIV-D signer");
        Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.ONE, new Date(System.currentTimeMillis() - 60_000), new Date(System.currentTimeMillis() + 86_400_000),
                name, keyPair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        signer = new PrivateKeySigner("pivd", new KeyStore.PrivateKeyEntry(keyPair.getPrivate(), new Certificate[]{certificate}));

        File pdf = folder.newFile("form.pdf");
        try (PDDocument pd = new PDDocument()) {
            pd.addPage(new PDPage(PDRectangle.A4));
            PDPage page = new PDPage(PDRectangle.A4);
            pd.addPage(page);
            PDAcroForm form = new PDAcroForm(pd);
            pd.getDocumentCatalog().setAcroForm(form);
            PDSignatureField signatureField = new PDSignatureField(form);
            signatureField.setPartialName("Signature1");
            PDAnnotationWidget widget = signatureField.getWidgets().get(0);
            widget.setRectangle(new PDRectangle(50, 50, 200, 50));
            widget.setPage(page);
            page.getAnnotations().add(widget);
            form.getFields().add(signatureField);
            pd.save(pdf);
        }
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
