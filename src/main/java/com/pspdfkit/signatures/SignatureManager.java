package com.pspdfkit.signatures;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.internal.Preconditions;
import com.pspdfkit.signatures.signers.FormFieldSigner;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registry of the signers that sign form fields, by identifier, and loading of PKCS12 key pairs.
 */
public final class SignatureManager {

    private static final Map<String, FormFieldSigner> signers = new LinkedHashMap<>();

    private SignatureManager() {
    }

    /** Registers the signer under the identifier; a signer already there is replaced. */
    public static synchronized void addSigner(@NonNull String identifier, @NonNull FormFieldSigner signer) {
        Preconditions.requireArgumentNotNull(identifier, "identifier");
        Preconditions.requireArgumentNotNull(signer, "signer");
        signers.put(identifier, signer);
    }

    public static synchronized void removeSigner(@NonNull String identifier) {
        signers.remove(identifier);
    }

    @NonNull
    public static synchronized Map<String, FormFieldSigner> getSigners() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(signers));
    }

    /**
     * Reads the first private key entry of a PKCS12 stream. The keystore is opened with
     * keystorePassword or, when that is null, with defaultPassword; the key is recovered with
     * keyPassword or, when that is null, with the keystore's password.
     */
    @NonNull
    public static KeyStore.PrivateKeyEntry loadPrivateKeyPair(@NonNull InputStream inputStream,
                                                              @Nullable String keystorePassword,
                                                              @Nullable String defaultPassword,
                                                              @Nullable String keyPassword)
            throws IOException, GeneralSecurityException {
        Preconditions.requireArgumentNotNull(inputStream, "inputStream");
        String storePassword = keystorePassword != null ? keystorePassword : defaultPassword;
        char[] storeChars = storePassword != null ? storePassword.toCharArray() : null;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(inputStream, storeChars);
        char[] keyChars = keyPassword != null ? keyPassword.toCharArray() : storeChars;
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (keyStore.isKeyEntry(alias)) {
                KeyStore.Entry entry = keyStore.getEntry(alias,
                        keyChars != null ? new KeyStore.PasswordProtection(keyChars) : null);
                if (entry instanceof KeyStore.PrivateKeyEntry) {
                    return (KeyStore.PrivateKeyEntry) entry;
                }
            }
        }
        throw new GeneralSecurityException("The PKCS12 data holds no private key entry.");
    }
}
