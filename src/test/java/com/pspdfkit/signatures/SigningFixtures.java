package com.pspdfkit.signatures;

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

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

/** What the signing tests sign with and what they sign. */
public final class SigningFixtures {

    private SigningFixtures() {
    }

    /** A fresh RSA key with a self-signed certificate valid for a day, as a key store entry. */
    public static KeyStore.PrivateKeyEntry selfSignedKeyEntry() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=PIV-D signer");
        Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.ONE, new Date(System.currentTimeMillis() - 60_000), new Date(System.currentTimeMillis() + 86_400_000),
                name, keyPair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        return new KeyStore.PrivateKeyEntry(keyPair.getPrivate(), new Certificate[]{certificate});
    }

    /** Writes a PDF of pageCount A4 pages whose last page holds one empty signature field, "Signature1". */
    public static void writeFormWithSignatureField(File pdf, int pageCount) throws IOException {
        try (PDDocument document = new PDDocument()) {
            PDPage page = null;
            for (int i = 0; i < pageCount; i++) {
                page = new PDPage(PDRectangle.A4);
                document.addPage(page);
            }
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
    }
}
