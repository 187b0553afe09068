/*
 * Shared constants: MIME types, a tag, the name of the signed-documents folder, preference keys,
 * an attempt limit, time spans in milliseconds and a set of package names. None of them carries
 * behavior of its own; they are compile-time values read by other classes.
 */
package com.bradaria.pivd;

public class AppConstants {
    public static final String MIME_TYPE_PDF = "application/pdf";
    public static final String MIME_TYPE_PKCS12 = "application/x-pkcs12";
    public static final String PIVD_TAG = "vmwarepivd";
    public static final String SIGNED_DOCS_DIR_NAME = "PIVDSignedDocs";
    public static final String PUREBRED_SIGN_ALIAS_KEY = "PurebredSignAlias";
    public static final String PROVIDER_TYPE_KEY = "ProviderType";
    public static final String RESET_PIN_KEY = "ResetPin";
    public static final String CURRENT_PIN_KEY = "CurrentPin";
    public static final int MAX_ATTEMPTS = 50000;
    /**
     * The 30L forces long arithmetic, because 30 days is 2,592,000,000 ms, which is above the int
     * maximum of 2,147,483,647. One day is 86,400,000 ms and fits in an int, so the one-day
     * constant needs no suffix.
     */
    public static final long THIRTY_DAYS_MILLIS = 30L * 24 * 60 * 60 * 1000;
    public static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;
    public static final int RETENTION_DAYS = 30;

    public static final String KNOX_TRUST_AGENT_PACKAGE = "com.samsung.knox.knoxtrustagent";
    public static final String KNOX_KSS_PACKAGE = "com.samsung.knox.kss";
    public static final String KNOX_BLUETOOTH_PACKAGE = "com.sec.knox.bluetooth";
    public static final String KNOX_CONTAINER_AGENT_PACKAGE = "com.sec.knox.containeragent2";
    public static final String KNOX_SHORTCUT_SMS_PACKAGE = "com.sec.knox.shortcutsms";
}
