/*
 * Registers a JCA Provider that maps three KeyStore types to nested SPI classes, each of which
 * builds a DerivedCredentialKeyStoreSpi from a KeyStoreType and a Context held in a shared static
 * weak reference. The same static context is also used to query a content provider for a stored
 * password and a configured flag, with the authority taken from a string resource. setContextRef
 * must run before any store is instantiated or either query is made, because each of these
 * dereferences contextRef.
 */
package com.bradaria.credentialext.spi.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.bradaria.credentialext.KeyStoreType;
import com.bradaria.credentialext.Resources2;
import com.bradaria.credentialext.spi.keystore2.DerivedCredentialKeyStoreSpi;

import java.lang.ref.WeakReference;
import java.security.Provider;

public class DerivedCredentialsKeyStoreProvider extends Provider {
    public static final String KEY_STORE_TYPE = "KeyStore";

    public static final String SIGNATURE_SERVICE = "BradaRiaDerivedCredentialSignature";
    public static final String ENCRYPTION_SERVICE = "BradaRiaDerivedCredentialEncryption";
    public static final String AUTHENTICATION_SERVICE = "BradaRiaDerivedCredentialAuthentication";
    public static final String KEYSTORE_SERVICE = "BradaRiaKeyStore";

    /**
     * Gives "KeyStore.BradaRiaDerivedCredentialSignature", so
     * KeyStore.getInstance("BradaRiaDerivedCredentialSignature", provider) creates a
     * SignatureStore.
     */
    private static final String SIGNATURE_ENTRY = KEY_STORE_TYPE + "." + SIGNATURE_SERVICE;
    private static final String ENCRYPTION_ENTRY = KEY_STORE_TYPE + "." + ENCRYPTION_SERVICE;
    private static final String AUTHENTICATION_ENTRY = KEY_STORE_TYPE + "." + AUTHENTICATION_SERVICE;

    private static final String PROVIDER_DISPLAY_NAME = "BradaRia KeyStore";

    /**
     * Static and shared by every provider instance and nested store. It is weak, so the provider
     * does not keep the Context alive; once the Context is collected, get() returns null.
     */
    private static WeakReference<Context> contextRef;

    //constant values
    private static final String PASSWORD_PATH = "key_store_pwd";
    /**
     * Appended to the content authority to form the configured-flag URI. It is public, unlike
     * PASSWORD_PATH.
     */
    public static final String CONFIGURED_PATH = "keystore_configured";

    public DerivedCredentialsKeyStoreProvider() {
        // Registered under the name "BradaRiaKeyStore" with version 1.0.
        super(KEYSTORE_SERVICE,1.0,PROVIDER_DISPLAY_NAME);

        //set KeyStore SPI types
        put(SIGNATURE_ENTRY,SignatureStore.class.getName());
        // Each value is the binary name of a nested class, such as
        // ...DerivedCredentialsKeyStoreProvider$EncryptionStore. The JCA instantiates it
        // reflectively through its public no-argument constructor.
        put(ENCRYPTION_ENTRY,EncryptionStore.class.getName());
        put(AUTHENTICATION_ENTRY,AuthenticationStore.class.getName());
    }

    private static Uri.Builder buildConfiguredUri() {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(contextRef.get().getString(Resources2.Strings.credential_provider_authorities))
                .appendEncodedPath(CONFIGURED_PATH);
    }

    private static Uri.Builder buildPasswordUri() {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(contextRef.get().getString(Resources2.Strings.credential_provider_authorities))
                .appendEncodedPath(PASSWORD_PATH);
    }

    public static void setContextRef(@NonNull Context context) {
        contextRef = new WeakReference<>(context);
    }

    /**
     * Reads column 0 of the first row and returns "" when the query yields a null cursor or no
     * rows. The cursor is closed in both of the non-null cases.
     */
    public String getStoredPassword() {
        ContentResolver resolver = contextRef.get().getContentResolver();
        Cursor keyPasswordCursor = resolver.query(buildPasswordUri().build(), null, null, null, null);

        String key = "";
        if (keyPasswordCursor != null) {
            if (keyPasswordCursor.moveToFirst()) {
                key = keyPasswordCursor.getString(0);
            }
            keyPasswordCursor.close();
        }

        return key;
    }

    /**
     * True only when column 0 of the first row is a positive int. For example, 1 gives true, while
     * 0 or -1 gives false. A null cursor or an empty cursor leaves the value at 0, which gives
     * false.
     */
    public boolean isKeyStoreConfigured() {
        ContentResolver resolver = contextRef.get().getContentResolver();
        Cursor keyStoreConfiguredCursor = resolver.query(buildConfiguredUri().build(), null, null, null, null);

        int keyStoreConfigured = 0;
        if (keyStoreConfiguredCursor != null) {
            if (keyStoreConfiguredCursor.moveToFirst()) {
                keyStoreConfigured = keyStoreConfiguredCursor.getInt(0);
            }
            keyStoreConfiguredCursor.close();
        }

        return keyStoreConfigured > 0;
    }

    /**
     * Built when KeyStore.getInstance(SIGNATURE_SERVICE, provider) is called, so contextRef is
     * read at that moment rather than when the provider is registered.
     */
    public static class SignatureStore extends DerivedCredentialKeyStoreSpi {
        public SignatureStore() {
            super(contextRef.get(), KeyStoreType.SIGNATURE);
        }
    }

    public static class EncryptionStore extends DerivedCredentialKeyStoreSpi {
        public EncryptionStore() {
            super(contextRef.get(), KeyStoreType.ENCRYPTION);
        }
    }

    public static class AuthenticationStore extends DerivedCredentialKeyStoreSpi {
        public AuthenticationStore() {
            super(contextRef.get(), KeyStoreType.AUTHENTICATION);
        }
    }}
