package com.pspdfkit.signatures.signers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.bradaria.pivd.pdfSigning.KeyStoreSigner;
import com.pspdfkit.document.PdfDocumentLoader;
import com.pspdfkit.exceptions.InvalidPSPDFKitLicenseException;
import com.pspdfkit.forms.SignatureFormField;
import com.pspdfkit.signatures.SigningFixtures;

import io.reactivex.Completable;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

@RunWith(RobolectricTestRunner.class)
public class FormFieldSignerTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private KeyStore.PrivateKeyEntry keyEntry;
    private SignatureFormField field;

    @Before
    public void setUp() throws Exception {
        keyEntry = SigningFixtures.selfSignedKeyEntry();

        File pdf = folder.newFile("form.pdf");
        SigningFixtures.writeFormWithSignatureField(pdf, 1);
        field = (SignatureFormField) PdfDocumentLoader
                .openDocument(RuntimeEnvironment.getApplication(), Uri.fromFile(pdf))
                .getFormProvider().getFormElementWithFullyQualifiedName("Signature1");
    }

    @Test
    public void signingIsRefusedWithoutTheKitsDigitalSignatureLicence() throws Exception {
        KeyStoreSigner signer = new KeyStoreSigner("pivdSigner", keyEntry);
        try {
            signer.signFormFieldAsync(new SignerOptions.SignerOptionsBuilder(field, new ByteArrayOutputStream()).build());
            fail("signing passed the licence check");
        } catch (InvalidPSPDFKitLicenseException expected) {
            // The kit holds no licence.
        }
    }

    /** Begins behind the licence check: the signing flow signFormFieldAsync runs once licensed. */
    @Test
    public void keyStoreSignerWritesASignatureThatVerifies() throws Exception {
        KeyStoreSigner signer = new KeyStoreSigner("pivdSigner", keyEntry);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SignerOptions options = new SignerOptions.SignerOptionsBuilder(field, out).build();
        Method flow = FormFieldSigner.class.getDeclaredMethod("selectCertificateAndSign", SignerOptions.class,
                io.reactivex.CompletableEmitter.class);
        flow.setAccessible(true);
        Completable.create(emitter -> flow.invoke(signer, options, emitter)).blockingAwait();

        byte[] signedPdf = out.toByteArray();
        try (PDDocument document = PDDocument.load(signedPdf)) {
            assertEquals(1, document.getSignatureDictionaries().size());
            PDSignature signature = document.getSignatureDictionaries().get(0);
            PDSignatureField signed = (PDSignatureField) document.getDocumentCatalog().getAcroForm().getField("Signature1");
            assertTrue(signed.getSignature() != null);
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(signedPdf)),
                    signature.getContents(signedPdf));
            SignerInformation signerInfo = cms.getSignerInfos().getSigners().iterator().next();
            assertTrue(signerInfo.verify(new JcaSimpleSignerInfoVerifierBuilder()
                    .build((X509Certificate) keyEntry.getCertificate())));
        }
    }
}
