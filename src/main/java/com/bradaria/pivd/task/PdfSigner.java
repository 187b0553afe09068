/*
 * Signs a PDF signature form field with the enrolled signing credential and writes the signed
 * document to an output file. sign() reads the enrolled auth type, then either fetches stored
 * Credentials through Koin (auth type 6) or loads a PrivateKeyEntry from the Android KeyChain
 * (type 3) or from the signature keystore (all other types). validateSigningCredentials then
 * checks the credential for non-repudiation key usage, createSigner builds the FormFieldSigner
 * that matches the type, and performSigning registers that signer and runs it. Failures found
 * along the way are thrown as PdfSigningException carrying a localized message.
 */
package com.bradaria.pivd.task;

import android.app.Activity;
import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainException;

import com.lanrilor.util.LanriLorLog;
import com.pspdfkit.forms.SignatureFormField;
import com.pspdfkit.signatures.SignatureManager;
import com.pspdfkit.signatures.signers.FormFieldSigner;
import com.pspdfkit.signatures.signers.PrivateKeySigner;
import com.pspdfkit.signatures.signers.SignerOptions;
import com.bradaria.credentialext.KeyStoreType;
import com.bradaria.credentialext.spi.provider.DerivedCredentialsKeyStoreProvider;
import com.bradaria.credentialsframework.certificate.Credentials;
import com.bradaria.credentialsframework.certificate.KeyUsage;
import com.bradaria.pivd.AppUtil;
import com.bradaria.pivd.R;
import com.bradaria.pivd.pdfSigning.KeyStoreSigner;
import com.bradaria.pivd.pdfSigning.SessionProvider;
import com.bradaria.pivd.pdfSigning.YubikeySigner;
import com.bradaria.pivd.pdfSigning.exceptions.PdfSigningException;
import org.koin.java.KoinJavaComponent;
import cert.util.X509CertUtil;
import credentials.manager.CredentialsManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.KeyStore;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;

/**
 * One instance signs with the params given at construction; sign() reads them directly, so they
 * must not be null.
 */
public class PdfSigner {

    private PdfSigningParams params;

    public PdfSigner(PdfSigningParams params) {
        this.params = params;
    }

    /**
     * The activity doubles as the session source on the type-6 path, where sign() casts it to
     * SessionProvider, so on that path it must implement that interface.
     */
    public static class PdfSigningParams {
        private final Activity activity;
        private final SignatureFormField pdfDocument;
        private final File outputFile;

        public PdfSigningParams(Activity activity, SignatureFormField pdfDocument, File outputFile) {
            this.activity = activity;
            this.pdfDocument = pdfDocument;
            this.outputFile = outputFile;
        }
    }

    private static final String TAG = "SignPdfTask";

    /**
     * The same name is given to every signer constructor and used to register the signer with
     * SignatureManager, so both places stay in step through this one constant.
     */
    private static final String SIGNER_NAME = "pivdSigner";

    /**
     * Takes the first credential of the signature cert type from the injected CredentialsManager,
     * or returns null when the list is empty; sign() turns that null into a credential-not-present
     * error.
     */
    private Credentials getSigningCredentials() {
        CredentialsManager manager = KoinJavaComponent.get(CredentialsManager.class);
        List<Credentials> certificates = manager.getByCertType(
                KeyStoreType.SIGNATURE.getCertType());
        if (certificates.size() > 0) {
            return certificates.get(0);
        }
        return null;
    }

    /**
     * Type 6 signs through the slot id and session provider and ignores the key entry; type 3
     * wraps the KeyChain entry in KeyStoreSigner; any other type gives the entry to
     * PrivateKeySigner.
     */
    private FormFieldSigner createSigner(int signatureCertAuthType, PrivateKeyEntry privateKeyEntry, int signatureCertSlotId, SessionProvider sessionProvider) {

        if (isYubikeyType(signatureCertAuthType)) {
            // A WeakReference does not keep the activity reachable, so the signer can only use the
            // session while the activity is still alive.
            return new YubikeySigner(SIGNER_NAME, signatureCertSlotId, new WeakReference<>(sessionProvider));
        } else if (signatureCertAuthType == 3) {
            // Key taken from the Android KeyChain.
            return new KeyStoreSigner(SIGNER_NAME, privateKeyEntry);
        }
        return new PrivateKeySigner(SIGNER_NAME, privateKeyEntry);
    }

    /**
     * Type 3 reads the key and chain for the stored alias from KeyChain, type 6 returns null
     * because that path signs through a slot instead, and other types open the signature keystore
     * with the stored password. Checked exceptions are logged and rethrown as PdfSigningException
     * with the inaccessible-credential message.
     */
    private PrivateKeyEntry getPrivateKeyEntry(Context context, int authType) {

        if (authType == 3) {
            String alias = AppUtil.getInstance(context).getPurebredSignAlias();
            PrivateKey privateKey;
            X509Certificate[] certificates;
            try {
                // KeyChain.getPrivateKey may block and must not be called on the main thread; an
                // interruption is reported as the same inaccessible error.
                privateKey = KeyChain.getPrivateKey(context, alias);
                certificates = KeyChain.getCertificateChain(context, alias);
                return new PrivateKeyEntry(privateKey, certificates);
            } catch (InterruptedException | KeyChainException e) {
                LanriLorLog.error(TAG, "Exception while retrieving signature credentials for pdf signing.", e);
                throw new PdfSigningException(context.getString(R.string.pdf_signing_failed_credential_inaccessible));
            }
        } else if (isYubikeyType(authType)) {
            return null;
        } else {
            try {
                KeyStore keyStore = KeyStore.getInstance(KeyStoreType.SIGNATURE.getKeyStoreName());
                DerivedCredentialsKeyStoreProvider provider = new DerivedCredentialsKeyStoreProvider();
                // The context is handed to the provider before its stored password is read; keep
                // that order.
                DerivedCredentialsKeyStoreProvider.setContextRef(context);
                char[] password = provider.getStoredPassword().toCharArray();
                // A null stream means nothing is read from a stream, and the same password is then
                // used to unlock each entry below.
                keyStore.load(null, password);
                Enumeration<String> e = keyStore.aliases();
                if (e != null) {
                    while (e.hasMoreElements()) {
                        String alias = e.nextElement();
                        if (keyStore.isKeyEntry(alias)) {
                            // Entries are read with the keystore password; the first private key
                            // entry found is used.
                            KeyStore.Entry entry = keyStore.getEntry(alias, new KeyStore.PasswordProtection(password));
                            if (entry instanceof PrivateKeyEntry) {
                                return (PrivateKeyEntry) entry;
                            }
                        }
                    }
                }
                // Reached when aliases is null, when no alias is a key entry, or when none of the
                // key entries is a PrivateKeyEntry.
                LanriLorLog.error(TAG, "No valid credential available to sign pdf document.");
                throw new PdfSigningException(context.getString(R.string.pdf_signing_failed_credential_not_present));
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException |
                    IOException e) {
                LanriLorLog.error(TAG, "Exception while retrieving signature credentials for pdf signing.", e);
                throw new PdfSigningException(context.getString(R.string.pdf_signing_failed_credential_inaccessible));
            } catch (UnrecoverableEntryException e) {
                LanriLorLog.error(TAG, "Invalid protection parameters to retrieve signature credential.", e);
                throw new PdfSigningException(context.getString(R.string.pdf_signing_failed_credential_inaccessible));
            }
        }
    }

    /**
     * Which input is checked depends on the auth type: for types other than 6 the certificate's
     * key usage is read, so certificate must be non-null there; for type 6 only the credentials'
     * key usage list is read, and a null list passes.
     */
    private void validateSigningCredentials(Context context, int authType, X509Certificate certificate, Credentials credentials) {
        // Keystore certificates must allow non-repudiation.
        if (!isYubikeyType(authType) && !X509CertUtil.isNonRepudiationKeyUsageType(certificate)) {
            throw new PdfSigningException(context.getString(R.string.pdf_signing_failed_nonrepudiation_unset));
        }
        // Stored credentials list their key usages; require non-repudiation when present.
        if (isYubikeyType(authType)
                && credentials.keyUsage != null
                && !credentials.keyUsage.contains(KeyUsage.KeyUsageType.NON_REPUDIATION.getDescription())) {
            throw new PdfSigningException(context.getString(R.string.pdf_signing_failed_nonrepudiation_unset));
        }
    }

    /**
     * Registers the signer, clears any existing digital signature on the field, then signs into a
     * new FileOutputStream, which truncates an existing output file. Only the
     * FileNotFoundException from opening that file is caught here.
     */
    private void performSigning(Context context, SignatureFormField pdfDocument, File outputFile, FormFieldSigner signer) {
        SignatureManager.addSigner(SIGNER_NAME, signer);
        try {
            if (pdfDocument.getDigitalSignatureInfo().isSigned()) {
                pdfDocument.removeDigitalSignature();
            }
            SignerOptions options = new SignerOptions.SignerOptionsBuilder(pdfDocument,
                    new FileOutputStream(outputFile)).build();
            signer.signFormField(options);
        } catch (FileNotFoundException e) {
            LanriLorLog.error(TAG, "Exception while signing the document." + e);
            throw new PdfSigningException(context.getString(R.string.pdf_signing_failed_signed_doc_load_failure));
        }
    }

    /**
     * Runs one signing pass on the calling thread and returns nothing; success is the signed
     * output file, and failures found here are thrown as PdfSigningException.
     */
    public void sign() {

        // Retrieve input parameters.
        Context context = params.activity.getApplicationContext();
        SignatureFormField pdfDocument = params.pdfDocument;
        File outputFile = params.outputFile;

        // Retrieve user information.
        int authType = AppUtil.getInstance(context).getProviderEnrolled();
        // Only the YubiKey signer needs the activity's PIV session.
        SessionProvider sessionProvider = isYubikeyType(authType) ? (SessionProvider) params.activity : null;
        // The slot is read for every auth type but only used on the type-6 branch; the other
        // branch passes 0 and null instead.
        int signatureCertSlotId = AppUtil.getInstance(context).getYubikeySlot(KeyStoreType.SIGNATURE.getCertType());
        X509Certificate x509Certificate = null;
        Credentials signingCertificate = null;
        PrivateKeyEntry privateKeyEntry = null;

        // On this branch x509Certificate and privateKeyEntry stay null, which works because
        // validateSigningCredentials skips the certificate check for type 6 and createSigner
        // ignores the entry for it.
        if(isYubikeyType(authType)) {
            signingCertificate = getSigningCredentials();
            if(signingCertificate == null) {
                throw new PdfSigningException(context.getString(R.string.pdf_signing_failed_credential_not_present));
            }
            // Validate non-repudiation key usage.
            validateSigningCredentials(context, authType, x509Certificate, signingCertificate);
            performSigning(context, pdfDocument, outputFile, createSigner(authType, privateKeyEntry, signatureCertSlotId, sessionProvider));
        } else {
            privateKeyEntry = getPrivateKeyEntry(context, authType);
            // For these types getPrivateKeyEntry either returns an entry or throws, so the leaf
            // certificate of its chain can be read without a null check.
            x509Certificate = X509CertUtil.getX509Certificate(privateKeyEntry.getCertificate());
            // Validate non-repudiation key usage.
            validateSigningCredentials(context, authType, x509Certificate, signingCertificate);
            performSigning(context, pdfDocument, outputFile, createSigner(authType, privateKeyEntry, 0, null));
        }
    }

    /**
     * Every type-6 test in this class goes through here; the type-3 tests compare the number
     * directly.
     */
    private boolean isYubikeyType(int authType) {
        return authType == 6;
    }
}
