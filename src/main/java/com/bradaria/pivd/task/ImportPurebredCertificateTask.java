/*
 * For every keystore type that has an alias recorded by CertificateAliasReader, fetches the
 * certificate chain from Android KeyChain. It stores the leaf certificate's thumbprint and inserts
 * that certificate with the PUREBRED provider. The signature alias is remembered in AppUtil, where
 * PdfSigner later reads it to get the private key. Types without an alias are skipped, and the
 * first null chain or KeyChain failure returns false.
 */
package com.bradaria.pivd.task;

import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainException;

import app.queue.QueueTask;
import cert.util.X509CertUtil;
import com.lanrilor.util.LanriLorLog;
import com.bradaria.credentialext.KeyStoreType;
import com.bradaria.credentialsframework.certificate.CredentialsHelper;
import com.bradaria.credentialsframework.certificate.Provider;
import com.bradaria.pivd.AppUtil;
import com.bradaria.pivd.certificates.CertificateAliasReader;

import java.security.cert.X509Certificate;

public class ImportPurebredCertificateTask extends QueueTask<Context, Void, Boolean> {

    public static final String TAG = "ImportPurebredTask";

    public ImportPurebredCertificateTask(String taskName) {
        super(taskName);
    }

    @Override
    protected Boolean doInBackground(Context... params) {
        Context context = params[0].getApplicationContext();
        CertificateAliasReader reader = new CertificateAliasReader(context);
        for (KeyStoreType type : KeyStoreType.values()) {
            String alias = reader.getAliasForType(type);
            try {
                if (alias != null) {
                    // KeyChain calls block and must not run on the main thread, which is why this
                    // lives in a background task.
                    X509Certificate[] certs = KeyChain.getCertificateChain(context, alias);
                    if (certs == null) {
                        LanriLorLog.error(TAG, "Error while fetching certificates from android keychain.");
                        return false;
                    }
                    // Index 0 is the end-entity certificate of the chain; only it is recorded and
                    // inserted.
                    CredentialsHelper.saveThumbprint(type, X509CertUtil.getThumbPrint(certs[0]));
                    CredentialsHelper.insertCertificate(certs[0], Provider.PUREBRED.toString(), alias);
                    if (type == KeyStoreType.SIGNATURE) {
                        // PdfSigner reads this alias back for provider value 3 to fetch the
                        // private key from KeyChain.
                        AppUtil.getInstance(context).setPurebredSignAlias(alias);
                    }
                    LanriLorLog.info(TAG, "Added purebred certificate of type: " + type +" to PIV-D.");
                }
            } catch (InterruptedException | KeyChainException e) {
                LanriLorLog.error(TAG, "Exception while fetching certificates from android keychain." + e);
                return false;
            }
        }
        return true;
    }
}
