package com.bradaria.credentialext;

/**
 * The kinds of derived credential the app keeps, one PKCS12 keystore each. The type name is the
 * JCA KeyStore name the provider registers and the suffix of the stored keystore's preference key;
 * the certificate type is the part of it recorded in the credentials table (cert_type).
 */
public enum KeyStoreType {
    AUTHENTICATION("BradaRiaDerivedCredentialAuthentication"),
    SIGNATURE("BradaRiaDerivedCredentialSignature"),
    ENCRYPTION("BradaRiaDerivedCredentialEncryption"),
    UNKNOWN("BradaRiaDerivedCredentialUnknown");

    private static final String PREFIX = "BradaRiaDerivedCredential";

    private final String typeName;

    KeyStoreType(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }

    /** Kotlin callers read this as {@code type}. */
    public String getType() {
        return typeName;
    }

    public String getKeyStoreName() {
        return typeName;
    }

    /** The alias the entry of this type is stored under in its keystore. */
    public String getAlias() {
        return typeName;
    }

    /** "Authentication", "Signature", "Encryption": what cert_type holds for this type. */
    public String getCertType() {
        return typeName.substring(PREFIX.length());
    }

    /** The key a YubiKey slot is remembered under; the same as the certificate type. */
    public String getId() {
        return getCertType();
    }
}
