/*
 * Implements a KeyStoreSpi whose entries are rows in a content-provider table, each tagged by
 * alias and an entry type code. Key material is encrypted with OpenSslCipher under the key from
 * AwKeyStoreKeyCache before it is written and decrypted when read. Certificates are kept as DER
 * encodings: a private key row holds the leaf in its own column and the rest of the chain
 * concatenated in the CA column, and a trusted certificate row holds its one certificate in the CA
 * column. setContext has to be called before the constructor, which builds the table URI and
 * resolver from the static context. Nothing is loaded from or written to streams; operations query
 * or change the table directly.
 */
package com.lanrilor.crypto.provider.keystore;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.lanrilor.crypto.keyderivation.SecureBuffers;
import com.lanrilor.crypto.openssl.OpenSslCipher;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.ArrayUtils;
import com.lanrilor.util.CertificateUtils;
import com.lanrilor.util.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key store implementation that keeps its entries in a backing table reached through {@link #tableUri}.
 * Key material is wrapped before it is stored.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AwKeyStoreSpi extends KeyStoreSpi
{
    /**
     * Log tag for errors reported by this class.
     */
    private static final String TAG = "AWKeyStore";
    private static final String X509_TYPE = "X.509";
    private static final String RAW_FORMAT = "RAW";
    private static final String PKCS8_FORMAT = "PKCS#8";

    /**
     * Entry type codes written to the entry type column. NO_ENTRY is never stored and only signals
     * a missing alias. The other values must stay fixed, or existing rows would be read as the
     * wrong kind of entry.
     */
    private static final int NO_ENTRY = -1;
    private static final int PRIVATE_KEY_ENTRY = 0;
    private static final int SECRET_KEY_ENTRY = 1;
    private static final int TRUSTED_CERT_ENTRY = 2;

    /**
     * Static, so every instance shares it; the constructor dereferences it, so setContext must run
     * first.
     */
    private static Context appContext;
    private final Uri tableUri;
    private final ContentResolver resolver;
    private final OpenSslCipher cryptUtil;
    /**
     * Supplies the wrapping key for wrapKeyMaterial and unwrapKeyMaterial.
     */
    private final AwKeyStoreKeyCache keyCache;

    public AwKeyStoreSpi()
    {
        String authority = appContext.getPackageName() + ".securepreferences";
        tableUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + authority)
                .buildUpon()
                .appendPath(AwKeyStoreTable.TABLE_NAME).build();
        resolver = appContext.getContentResolver();
        cryptUtil = OpenSslCipher.getInstance();
        keyCache = AwKeyStoreKeyCache.getInstance();
    }

    /**
     * Returns the type code of the first row that matches the alias, or NO_ENTRY when the query
     * gives null or no rows; the store methods use it to choose between insert, update and
     * refusal.
     */
    private int getEntryType(@NonNull final String alias)
    {
        int entryTypeInternal = NO_ENTRY;
        Cursor cursor = null;
        try
        {
            String[] projection = new String[]{AwKeyStoreTable.COLUMN_ENTRY_TYPE};
            String selection = AwKeyStoreTable.COLUMN_ALIAS + " = ?";
            String[] selectionArgs = new String[]{alias};

            cursor = resolver.query(tableUri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst())
            {
                entryTypeInternal = cursor.getInt(cursor.getColumnIndex(AwKeyStoreTable.COLUMN_ENTRY_TYPE));
            }
        } finally
        {
            IoUtils.closeQuietly(cursor);
        }

        return entryTypeInternal;
    }

    /**
     * Reverses wrapKeyMaterial. Data that OpenSslCipher does not recognise as wrapped is rejected
     * before decryption, and every failure surfaces as UnrecoverableKeyException, which
     * engineGetKey passes on to its caller.
     */
    private byte[] unwrapKeyMaterial(byte[] wrappedKeyData) throws UnrecoverableKeyException
    {
        if (cryptUtil == null)
        {
            throw new UnrecoverableKeyException("OpenSSLCryptUtil instance is null.");
        }
        if (!cryptUtil.isWrapped(wrappedKeyData))
        {
            throw new UnrecoverableKeyException("unwrapping of KeyStore entry failed.");
        }

        // The plain key bytes are passed through SecureBuffers.registerBytes with the same value of 100
        // used everywhere else in this package.
        return SecureBuffers.registerBytes(cryptUtil.decrypt(keyCache.getKey(appContext), wrappedKeyData), 100);
    }

    /**
     * Encrypts key material under the cached key; a null result becomes a KeyStoreException, so
     * the store methods never write a row without key data.
     */
    private byte[] wrapKeyMaterial(byte[] keyData) throws KeyStoreException
    {
        if (cryptUtil == null)
        {
            throw new KeyStoreException("OpenSSLCryptUtil instance is null.");
        }
        byte[] wrappedKeyData = cryptUtil.encrypt(keyCache.getKey(appContext), keyData);
        if (wrappedKeyData == null)
        {
            throw new KeyStoreException("wrapping of KeyStore entry failed.");
        }

        return wrappedKeyData;
    }

    /**
     * Only the first matching row is checked, and a null or empty alias is answered false without
     * any query.
     */
    private boolean hasTrustedCertEntry(String alias)
    {
        if (TextUtils.isEmpty(alias))
        {
            return false;
        }

        boolean hasEntryInternal = false;
        Cursor cursor = null;
        try
        {
            String[] projection = new String[]{AwKeyStoreTable.COLUMN_ENTRY_TYPE};
            String selection = AwKeyStoreTable.COLUMN_ALIAS + " = ?";
            String[] selectionArgs = new String[]{alias};

            cursor = resolver.query(tableUri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst())
            {
                int entryType = cursor.getInt(cursor.getColumnIndex(AwKeyStoreTable.COLUMN_ENTRY_TYPE));
                if (entryType == TRUSTED_CERT_ENTRY)
                {
                    hasEntryInternal = true;
                }
            }
        } finally
        {
            IoUtils.closeQuietly(cursor);
        }

        return hasEntryInternal;
    }

    /**
     * True when the first row for the alias is a private or secret key entry;
     * engineSetCertificateEntry uses it to refuse replacing a key with a certificate.
     */
    private boolean hasKeyEntry(String alias)
    {
        if (TextUtils.isEmpty(alias))
        {
            return false;
        }

        boolean hasEntryInternal = false;
        Cursor cursor = null;
        try
        {
            String[] projection = new String[]{AwKeyStoreTable.COLUMN_ENTRY_TYPE};
            String selection = AwKeyStoreTable.COLUMN_ALIAS + " = ?";
            String[] selectionArgs = new String[]{alias};

            cursor = resolver.query(tableUri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst())
            {
                int columnIndex = cursor.getColumnIndex(AwKeyStoreTable.COLUMN_ENTRY_TYPE);
                if (cursor.getInt(columnIndex) == PRIVATE_KEY_ENTRY || cursor.getInt(columnIndex) == SECRET_KEY_ENTRY)
                {
                    hasEntryInternal = true;
                }
            }
        } finally
        {
            IoUtils.closeQuietly(cursor);
        }

        return hasEntryInternal;
    }

    public static void setContext(Context context)
    {
        // Keeps the application context instead of the argument, so the static field does not hold
        // a shorter-lived context passed in.
        appContext = context.getApplicationContext();
    }

    /**
     * Accepts only PKCS#8-encoded private keys with a non-empty chain of X.509 certificates.
     * chain[0] is stored as the leaf, and the remaining certificates are stored back to back in
     * the CA column.
     */
    private void storePrivateKeyEntry(String alias, PrivateKey key, Certificate[] chain) throws KeyStoreException
    {
        String keyFormat = key.getFormat();
        if ((keyFormat == null) || (!PKCS8_FORMAT.equals(keyFormat)))
        {
            throw new KeyStoreException("Unsupported private key export format. Only PKCS#8 format supported.");
        }
        byte[] keyData = key.getEncoded();
        if (keyData == null)
        {
            throw new KeyStoreException("Failed to export Private key in PKCS#8 format.");
        }
        if (chain == null || chain.length == 0)
        {
            throw new KeyStoreException("No certificate supplied with PrivateKey.");
        }

        byte[] leafCertData;
        byte[] caCertData = null;
        X509Certificate[] certs = new X509Certificate[chain.length];
        for (int i = 0; i < chain.length; i++)
        {
            // Every element is checked before anything is encoded, so a chain with a non-X.509
            // certificate fails before the table is touched.
            if (!X509_TYPE.equals(chain[i].getType()) || !(chain[i] instanceof X509Certificate))
            {
                throw new KeyStoreException("Only X.509 format certificates are supported.");
            }
            certs[i] = (X509Certificate) chain[i];
        }
        try
        {
            leafCertData = certs[0].getEncoded();
        } catch (CertificateEncodingException e)
        {
            throw new KeyStoreException("Failed to get encoded data for leaf certificate.", e);
        }
        // With a single certificate caCertData stays null, and the CA column is written as NULL.
        if (chain.length > 1)
        {
            byte[][] caCertsData = new byte[chain.length - 1][];
            // Example: CA encodings of 700 and 600 bytes give totalCaCertsLength 1300; the first
            // is copied at offset 0 and the second at offset 700.
            int totalCaCertsLength = 0;
            for (int i = 0; i < caCertsData.length; i++)
            {
                try
                {
                    caCertsData[i] = certs[i + 1].getEncoded();
                    totalCaCertsLength += caCertsData[i].length;
                } catch (CertificateEncodingException e)
                {
                    // The number in this message counts CA certificates from zero, so #0 refers to
                    // chain[1].
                    throw new KeyStoreException("Failed to encode certificate #" + i, e);
                }
            }
            caCertData = new byte[totalCaCertsLength];
            int offset = 0;
            for (int i = 0; i < caCertsData.length; i++)
            {
                int length = caCertsData[i].length;
                System.arraycopy(caCertsData[i], 0, caCertData, offset, length);
                offset += length;
                // Drops each separate encoding once it has been copied into the combined array.
                caCertsData[i] = null;
            }
        }

        ContentValues values = new ContentValues();
        // Wrapping happens before the entry lookup, so a wrapping failure throws before any insert
        // or update.
        values.put(AwKeyStoreTable.COLUMN_KEY_DATA, wrapKeyMaterial(keyData));
        values.put(AwKeyStoreTable.COLUMN_KEY_ALGORITHM, key.getAlgorithm());
        values.put(AwKeyStoreTable.COLUMN_LEAF_CERT, leafCertData);
        values.put(AwKeyStoreTable.COLUMN_CA_CERTS, caCertData);
        // A new alias is inserted together with its alias and type. An existing private key entry
        // is overwritten in place, and an alias of any other type is refused.
        int previousEntryType = getEntryType(alias);
        if (previousEntryType == NO_ENTRY)
        {
            // Record doesn't exist. Add a new record
            values.put(AwKeyStoreTable.COLUMN_ALIAS, alias);
            values.put(AwKeyStoreTable.COLUMN_ENTRY_TYPE, PRIVATE_KEY_ENTRY);
            Uri entryId = resolver.insert(tableUri, values);
            if (entryId == null)
            {
                throw new KeyStoreException("Adding private key entry failed.");
            }
        } else if (previousEntryType == PRIVATE_KEY_ENTRY)
        {
            // Replace the existing entry.
            String where = AwKeyStoreTable.COLUMN_ALIAS + " = ?";
            String[] selectionArgs = new String[]{alias};
            int rowsUpdated = resolver.update(tableUri, values, where, selectionArgs);
            // Any count other than one changed row throws, including zero rows or several rows
            // that share the alias.
            if (rowsUpdated != 1)
            {
                throw new KeyStoreException("Updating private key entry failed.");
            }
        } else
        {
            throw new KeyStoreException("Entry exists and is not a private key entry.");
        }
    }

    /**
     * Follows the same insert, update or refuse flow as storePrivateKeyEntry, but accepts only
     * RAW-encoded secret keys and writes no certificate columns.
     */
    private void storeSecretKeyEntry(String alias, SecretKey key) throws KeyStoreException
    {
        String keyFormat = key.getFormat();
        if (keyFormat == null || !RAW_FORMAT.equals(keyFormat))
        {
            throw new KeyStoreException("Unsupported secret key export format. Only RAW format supported.");
        }

        byte[] keyData = key.getEncoded();
        if (keyData == null)
        {
            throw new KeyStoreException("Failed to encode secret key material in RAW format.");
        }

        ContentValues values = new ContentValues();
        values.put(AwKeyStoreTable.COLUMN_KEY_DATA, wrapKeyMaterial(keyData));
        values.put(AwKeyStoreTable.COLUMN_KEY_ALGORITHM, key.getAlgorithm());

        int previousEntryType = getEntryType(alias);
        if (previousEntryType == NO_ENTRY)
        {
            values.put(AwKeyStoreTable.COLUMN_ALIAS, alias);
            values.put(AwKeyStoreTable.COLUMN_ENTRY_TYPE, SECRET_KEY_ENTRY);
            Uri entryId = resolver.insert(tableUri, values);
            if (entryId == null)
            {
                throw new KeyStoreException("Adding secret key entry failed.");
            }
        } else if (previousEntryType == SECRET_KEY_ENTRY)
        {
            String whereClause = AwKeyStoreTable.COLUMN_ALIAS + " = ?";
            String[] selectionArgs = new String[]{alias};
            int rowsUpdated = resolver.update(tableUri, values, whereClause, selectionArgs);
            if (rowsUpdated != 1)
            {
                throw new KeyStoreException("Updating secret key entry failed.");
            }
        } else
        {
            throw new KeyStoreException("Entry exists and is not a secret key entry.");
        }
    }

    @Override
    public Enumeration<String> engineAliases()
    {
        // A set is used so an alias found in several rows is returned once; iteration follows
        // HashSet order, not table order.
        Set<String> aliases = new HashSet<>();
        Cursor cursor = resolver.query(tableUri, new String[]{AwKeyStoreTable.COLUMN_ALIAS}, null, null, null);
        if (cursor != null && cursor.getCount() > 0)
        {
            while (cursor.moveToNext())
            {
                aliases.add(cursor.getString(cursor.getColumnIndex(AwKeyStoreTable.COLUMN_ALIAS)));
            }
        }
        IoUtils.closeQuietly(cursor);
        return Collections.enumeration(aliases);
    }

    @Override
    public boolean engineContainsAlias(String alias)
    {
        // Any row with the alias counts, whatever its entry type; the null projection requests all
        // columns, though only the row count is read.
        if (TextUtils.isEmpty(alias))
        {
            return false;
        }
        Cursor cursor = null;
        try
        {
            String selection = AwKeyStoreTable.COLUMN_ALIAS + " = ?";
            String[] selectionArgs = new String[]{alias};

            cursor = resolver.query(tableUri, null, selection, selectionArgs, null);
            if (cursor == null)
            {
                return false;
            } else
            {
                return cursor.getCount() > 0;
            }
        } finally
        {
            IoUtils.closeQuietly(cursor);
        }
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException
    {
        if (TextUtils.isEmpty(alias))
        {
            return;
        }

        String whereClause = AwKeyStoreTable.COLUMN_ALIAS + " = ?";
        String[] selectionArgs = new String[]{alias};
        // Deletes every row that has the alias; an empty alias has already returned without a
        // query.
        int rowsDeleted = resolver.delete(tableUri, whereClause, selectionArgs);
        if (rowsDeleted != 1)
        {
            String errorMessage = "Failed to delete entry: " + alias;
        }
    }

    @Override
    @Nullable
    public Certificate engineGetCertificate(String alias)
    {
        // Returns the leaf certificate for a private key entry or the stored certificate for a
        // trusted certificate entry. For a secret key entry or a missing alias, certData is still
        // null when it is handed to CertificateUtils.parseCertificate.
        if (TextUtils.isEmpty(alias))
        {
            LanriLorLog.error(TAG, "Alias cannot be empty.");
            return null;
        }

        byte[] certData = null;
        Cursor cursor = null;
        try
        {
            String[] projection = new String[]{AwKeyStoreTable.COLUMN_ENTRY_TYPE, AwKeyStoreTable.COLUMN_LEAF_CERT, AwKeyStoreTable.COLUMN_CA_CERTS};
            String selection = AwKeyStoreTable.COLUMN_ALIAS + " = ?";
            String[] selectionArgs = new String[]{alias};
            cursor = resolver.query(tableUri, projection, selection, selectionArgs, null);
            // getCount and moveToFirst together guard against an empty result before any column is
            // read.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
            {
                if (cursor.getInt(cursor.getColumnIndex(AwKeyStoreTable.COLUMN_ENTRY_TYPE)) == PRIVATE_KEY_ENTRY)
                {
                    certData = cursor.getBlob(cursor.getColumnIndex(AwKeyStoreTable.COLUMN_LEAF_CERT));
                } else if (cursor.getInt(cursor.getColumnIndex(AwKeyStoreTable.COLUMN_ENTRY_TYPE)) == TRUSTED_CERT_ENTRY)
                {
                    certData = cursor.getBlob(cursor.getColumnIndex(AwKeyStoreTable.COLUMN_CA_CERTS));
                } else
                {
                    LanriLorLog.error(TAG, "Entry is neither PrivateKey nor TrustedCertificate.");
                }
            }
        } finally
        {
            IoUtils.closeQuietly(cursor);
        }

        return CertificateUtils.parseCertificate(certData);
    }

    @Override
    public String engineGetCertificateAlias(Certificate certificate)
    {
        // Only X.509 certificates are looked up, and the type check ignores case.
        if (certificate == null || !certificate.getType().equalsIgnoreCase(X509_TYPE))
        {
            return null;
        }

        byte[] certData = null;
        try
        {
            certData = certificate.getEncoded();
        } catch (CertificateEncodingException e)
        {
            LanriLorLog.error(TAG, "Unable to encode the given certificate.");
        }
        // An encoding failure is only logged and is then treated as no match.
        if (certData == null)
        {
            return null;
        }

        Cursor cursor = null;
        try
        {
            // Private key leaf certificates are searched before trusted certificates, comparing
            // DER encodings byte for byte; the first match's alias is returned.
            String[] projection = new String[]{AwKeyStoreTable.COLUMN_ALIAS, AwKeyStoreTable.COLUMN_LEAF_CERT};
            String selection = AwKeyStoreTable.COLUMN_ENTRY_TYPE + " = ?";
            String[] selectionArgs = new String[]{String.valueOf(PRIVATE_KEY_ENTRY)};
            cursor = resolver.query(tableUri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.getCount() > 0)
            {
                while (cursor.moveToNext())
                {
                    byte[] certificateBytes = cursor.getBlob(cursor.getColumnIndex(AwKeyStoreTable.COLUMN_LEAF_CERT));
                    if (certificateBytes != null && Arrays.equals(certData, certificateBytes))
                    {
                        return cursor.getString(cursor.getColumnIndex(AwKeyStoreTable.COLUMN_ALIAS));
                    }
                }

                // Closes the first cursor before the variable is reused for the trusted
                // certificate query, whose cursor the finally block closes.
                IoUtils.closeQuietly(cursor);
            }

            projection = new String[]{AwKeyStoreTable.COLUMN_ALIAS, AwKeyStoreTable.COLUMN_CA_CERTS};
            selection = AwKeyStoreTable.COLUMN_ENTRY_TYPE + " = ?";
            selectionArgs = new String[]{String.valueOf(TRUSTED_CERT_ENTRY)};
            cursor = resolver.query(tableUri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.getCount() > 0)
            {
                while (cursor.moveToNext())
                {
                    byte[] certificateBytes = cursor.getBlob(cursor.getColumnIndex(AwKeyStoreTable.COLUMN_CA_CERTS));
                    if (certificateBytes != null && Arrays.equals(certData, certificateBytes))
                    {
                        return cursor.getString(cursor.getColumnIndex(AwKeyStoreTable.COLUMN_ALIAS));
                    }
                }
            }
        } finally
        {
            IoUtils.closeQuietly(cursor);
        }

        return null;
    }

    /**
     * A private key entry rebuilds its chain by joining the leaf and CA blobs into one buffer that
     * CertificateUtils.parseCertificates splits back into certificates. A trusted certificate
     * entry yields only its stored certificate.
     */
    @Override
    @Nullable
    public Certificate[] engineGetCertificateChain(String alias)
    {
        if (TextUtils.isEmpty(alias))
        {
            LanriLorLog.error(TAG, "Alias cannot be empty.");
            return null;
        }

        byte[] certsData = null;
        Cursor cursor = null;
        try
        {
            String[] projection = new String[]{AwKeyStoreTable.COLUMN_ENTRY_TYPE, AwKeyStoreTable.COLUMN_LEAF_CERT, AwKeyStoreTable.COLUMN_CA_CERTS};
            String selection = AwKeyStoreTable.COLUMN_ALIAS + " = ?";
            String[] selectionArgs = new String[]{alias};
            cursor = resolver.query(tableUri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
            {
                if (cursor.getInt(cursor.getColumnIndex(AwKeyStoreTable.COLUMN_ENTRY_TYPE)) == PRIVATE_KEY_ENTRY)
                {
                    byte[] leafCertData = cursor.getBlob(cursor.getColumnIndex(AwKeyStoreTable.COLUMN_LEAF_CERT));
                    byte[] cacertsBlob = cursor.getBlob(cursor.getColumnIndex(AwKeyStoreTable.COLUMN_CA_CERTS));
                    if (cacertsBlob != null)
                    {
                        // Example: an 800-byte leaf and a 1300-byte CA blob give a 2100-byte
                        // buffer, and the CA bytes are copied at offset 2100 - 1300 = 800, right
                        // after the leaf.
                        leafCertData = Arrays.copyOf(leafCertData, leafCertData.length + cacertsBlob.length);
                        System.arraycopy(cacertsBlob, 0, leafCertData, leafCertData.length - cacertsBlob.length, cacertsBlob.length);
                    }
                    certsData = leafCertData;
                } else if (cursor.getInt(cursor.getColumnIndex(AwKeyStoreTable.COLUMN_ENTRY_TYPE)) == TRUSTED_CERT_ENTRY)
                {
                    certsData = cursor.getBlob(cursor.getColumnIndex(AwKeyStoreTable.COLUMN_CA_CERTS));
                } else
                {
                    LanriLorLog.error(TAG, "Entry is neither PrivateKey nor TrustedCertificate.");
                }
            }
        } finally
        {
            IoUtils.closeQuietly(cursor);
        }

        Collection<? extends Certificate> certs = CertificateUtils.parseCertificates(certsData);
        // A null parse result is returned as null, not as an empty array.
        return certs != null ? certs.toArray(new Certificate[0]) : null;
    }

    @Override
    public Date engineGetCreationDate(String alias)
    {
        // The table has no creation date column, so this always throws.
        throw new UnsupportedOperationException("Operation not supported currently.");
    }

    /**
     * The password is not used; entries are protected only by wrapping. Private key entries are
     * decoded as PKCS#8 through a KeyFactory for the stored algorithm name, and secret keys are
     * rebuilt as SecretKeySpec. Trusted certificate entries and missing aliases return null.
     */
    @Override
    @Nullable
    public Key engineGetKey(String alias, char[] password)
            throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
        if (TextUtils.isEmpty(alias))
        {
            LanriLorLog.error(TAG, "Alias cannot be empty.");
            return null;
        }

        Key key = null;
        Cursor cursor = null;
        try
        {
            String[] projection = new String[]{AwKeyStoreTable.COLUMN_ENTRY_TYPE, AwKeyStoreTable.COLUMN_KEY_DATA, AwKeyStoreTable.COLUMN_KEY_ALGORITHM};
            String selection = AwKeyStoreTable.COLUMN_ALIAS + " = ?";
            String[] selectionArgs = new String[]{alias};

            cursor = resolver.query(tableUri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
            {
                if (cursor.getInt(cursor.getColumnIndex(AwKeyStoreTable.COLUMN_ENTRY_TYPE)) == PRIVATE_KEY_ENTRY)
                {
                    byte[] keyData = unwrapKeyMaterial(cursor.getBlob(cursor.getColumnIndex(AwKeyStoreTable.COLUMN_KEY_DATA)));
                    PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyData);
                    // An unknown stored algorithm name raises NoSuchAlgorithmException, which
                    // reaches the caller unchanged.
                    KeyFactory keyFactory = KeyFactory.getInstance(cursor.getString(cursor.getColumnIndex(AwKeyStoreTable.COLUMN_KEY_ALGORITHM)));
                    key = keyFactory.generatePrivate(keySpec);
                } else if (cursor.getInt(cursor.getColumnIndex(AwKeyStoreTable.COLUMN_ENTRY_TYPE)) == SECRET_KEY_ENTRY)
                {
                    byte[] keyData = unwrapKeyMaterial(cursor.getBlob(cursor.getColumnIndex(AwKeyStoreTable.COLUMN_KEY_DATA)));
                    key = new SecretKeySpec(keyData, cursor.getString(cursor.getColumnIndex(AwKeyStoreTable.COLUMN_KEY_ALGORITHM)));
                } else
                {
                    LanriLorLog.error(TAG, "Entry is neither PrivateKey nor SecretKey.");
                }
            }
        } catch (InvalidKeySpecException ikse)
        {
            // A malformed PKCS#8 encoding is reported as UnrecoverableKeyException, the checked
            // type this method declares for unreadable keys.
            throw new UnrecoverableKeyException("InvalidKeySpecException while decoding key material");
        } finally
        {
            IoUtils.closeQuietly(cursor);
        }

        return key;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias)
    {
        return hasTrustedCertEntry(alias);
    }

    @Override
    public boolean engineIsKeyEntry(String alias)
    {
        return hasKeyEntry(alias);
    }

    /**
     * No data is read, because entries are queried from the table on demand; this only validates
     * the arguments.
     */
    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
    {
        // stream and password need to be empty for the keystore to load.
        if (stream != null)
        {
            throw new IllegalArgumentException("InputStream not supported.");
        }
        if (password != null)
        {
            throw new IllegalArgumentException("password not supported.");
        }
    }

    @Override
    public void engineLoad(KeyStore.LoadStoreParameter param)
            throws IOException, NoSuchAlgorithmException, CertificateException
    {
        // The parameter is ignored, and the call behaves like a load with no stream and no
        // password, which never throws.
        engineLoad(null, null);
    }

    /**
     * The certificate goes into the CA column of a trusted certificate row. An alias that already
     * holds a key entry is refused, an existing trusted certificate entry is replaced, and
     * otherwise a new row is inserted.
     */
    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException
    {
        if (TextUtils.isEmpty(alias) || cert == null)
        {
            throw new IllegalArgumentException("Invalid input");
        }

        byte[] encodedCert = null;
        try
        {
            encodedCert = cert.getEncoded();
        } catch (CertificateEncodingException e)
        {
            throw new KeyStoreException("Certificate encoding is improper", e);
        }

        if (encodedCert == null)
        {
            throw new KeyStoreException("Certificate encoding is improper.");
        }
        // Checked before hasTrustedCertEntry, so a key entry is refused before the
        // insert-or-update choice is made.
        if (hasKeyEntry(alias))
        {
            throw new KeyStoreException("Entry exists and is not a trusted certificate.");
        }
        ContentValues values = new ContentValues();
        values.put(AwKeyStoreTable.COLUMN_CA_CERTS, encodedCert);
        if (hasTrustedCertEntry(alias))
        {
            // Trusted Cert entry for this alias already exists.
            String where = AwKeyStoreTable.COLUMN_ALIAS + " = ?";
            String[] selectionArgs = new String[]{alias};
            int rowsUpdated = resolver.update(tableUri, values, where, selectionArgs);
            if (rowsUpdated != 1)
            {
                throw new KeyStoreException("Updating trusted certificate entry failed.");
            }
        } else
        {
            values.put(AwKeyStoreTable.COLUMN_ALIAS, alias);
            values.put(AwKeyStoreTable.COLUMN_ENTRY_TYPE, TRUSTED_CERT_ENTRY);
            Uri entryId = resolver.insert(tableUri, values);
            if (entryId == null)
            {
                throw new KeyStoreException("Adding trusted certificate entry failed.");
            }
        }
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException
    {
        if (TextUtils.isEmpty(alias) || key == null)
        {
            throw new IllegalArgumentException("Invalid input");
        }

        // The password is only passed to ArrayUtils.clear and does not protect the entry; dispatch
        // then goes by key type, testing PrivateKey before SecretKey.
        ArrayUtils.clear(password);

        if (key instanceof PrivateKey)
        {
            storePrivateKeyEntry(alias, (PrivateKey) key, chain);
        } else if (key instanceof SecretKey)
        {
            storeSecretKeyEntry(alias, (SecretKey) key);
        } else
        {
            throw new KeyStoreException("Only PrivateKey and SecretKey are supported.");
        }
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException
    {
        // Keys given as pre-encoded protected bytes are refused on every call.
        throw new KeyStoreException("Operation not supported for custom password protected keys");
    }

    @Override
    public int engineSize()
    {
        // Counts rows, not distinct aliases, so the result equals the alias count from
        // engineAliases only while each alias has one row; a null cursor gives 0.
        int size = 0;
        Cursor cursor = null;
        try
        {
            String[] projection = new String[]{AwKeyStoreTable.COLUMN_ALIAS};
            cursor = resolver.query(tableUri, projection, null, null, null);
            if (cursor == null)
            {
                return 0;
            } else
            {
                size = cursor.getCount();
                return size;
            }
        } finally
        {
            IoUtils.closeQuietly(cursor);
        }
    }

    @Override
    public void engineStore(OutputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException
    {
        // Serialization is refused because entries exist only in the table.
        throw new UnsupportedOperationException("Cannot serialize AWKeyStore to OutputStream.");
    }
}
