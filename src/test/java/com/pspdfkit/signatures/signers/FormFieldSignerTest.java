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

import io.reactivex.Completable;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class FormFieldSignerTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private KeyStore.PrivateKeyEntry keyEntry;
    private SignatureFormField field;

    @Before
    public void setUp() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=PIV-D signer");
        X509CertificateHolder holder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(System.currentTimeMillis() - 60_000), new Date(System.currentTimeMillis() + 86_400_000), name,
                keyPair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(holder);
        keyEntry = new KeyStore.PrivateKeyEntry(keyPair.getPrivate(), new Certificate[]{certificate});

        File pdf = folder.newFile("form.pdf");
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            document.addPage(page);
            PDAcroForm form = new PDAcroForm(document);
            document.getDocumentCatalog().setAcroForm(form);
            PDSignatureField signatureField = new PDSignatureField(form);
            signatureField.setPartialName("Signature1");
            PDAnnotationWidget widget = signatureField.getWidgets().get(0);
            widget.setRectangle(new PDRectangle(50, 50, 200, 50));
            widget.setPage(page);
            page.getAnnotations().add(widget);
            form.getFields().add(signatureField);
            document.save(pdf);
        }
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
