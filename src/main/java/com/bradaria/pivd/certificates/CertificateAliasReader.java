package com.bradaria.pivd.certificates;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.bradaria.credentialext.KeyStoreType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cert.util.X509CertUtil;

/**
 * Helper class used to read the certificate aliases shared by the Purebred app through its content provider.
 */
public class CertificateAliasReader {
    private static final String TAG = "PurebredHelper";
    private static final String ALIAS_URI = "content://red.hound.aliasshareprovider/alias";
    private static final String ALIAS_COLUMN = "alias";
    private static final String CERTIFICATE_COLUMN = "certificate";

    private final Context context;

    public CertificateAliasReader(Context context) {
        this.context = context;
    }

    /**
     * Returns the alias shared by the Purebred app for a given {@link KeyStoreType}.
     * Purebred shares its certificate aliases for the signature, authentication and encryption certs.
     * @param streamType The type of certificate alias to return.
     * @return The certificate alias of type {@code streamType}, or null if not found.
     */
    public String getAliasForType(KeyStoreType streamType) {
        // Maps each parsed certificate back to its alias, so the certificate picked below can be
        // turned back into an alias string.
        Map<X509Certificate, String> certificateAliases = new HashMap<>();
        List<X509Certificate> purebredCertificates = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = new String[]{ALIAS_COLUMN, CERTIFICATE_COLUMN};
        // The query returns rows with the alias in column 0 and the Base64 certificate in column
        // 1, in the order of the projection; the getString indices depend on that order.
        try (Cursor cursor = contentResolver.query(Uri.parse(ALIAS_URI), projection, null, null, null)) {
            if (cursor == null) {
                return null;
            }

            // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
            // runs and every lookup below returns null.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                String b64Encoded = cursor.getString(1);
                byte[] pemEncoded = Base64.decode(b64Encoded, Base64.DEFAULT);
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                InputStream inputStream = new ByteArrayInputStream(pemEncoded);
                X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(inputStream);
                certificateAliases.put(certificate, cursor.getString(0));
                purebredCertificates.add(certificate);
                cursor.moveToNext();
            }
        } catch (CertificateException e) {
            Log.e(TAG, "Error while fetching cert data from PureBred provider ", e);
        }

        // extract certificate aliases from the Purebred certificates for signature, authentication and encryption certs
        switch (streamType) {
            case AUTHENTICATION:
                // If the helper finds no matching certificate, get returns null, which callers
                // take to mean that no alias was found.
                return certificateAliases.get(X509CertUtil.getAuthenticationCertificate(purebredCertificates));
            case SIGNATURE:
                return certificateAliases.get(X509CertUtil.getSignatureCertificate(purebredCertificates));
            case ENCRYPTION:
                return certificateAliases.get(X509CertUtil.getEncryptionCertificate(purebredCertificates));
            default:
                return null;
        }
    }
}
