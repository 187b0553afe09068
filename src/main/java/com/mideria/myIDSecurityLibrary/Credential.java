/*
 * Models one credential record and exposes static entry points into native code that list, look
 * up, select and sign with credentials. Each public overload turns an EnumSet of DesiredCredential
 * flags into an int bitmask through DesiredCredential.get and hands it to a private native method
 * of the same name. Select and both signing methods are static synchronized, so they share the
 * class lock and at most one of them runs at a time across threads.
 */
package com.mideria.myIDSecurityLibrary;

import java.util.EnumSet;

public class Credential {
    /**
     * Each constant carries a distinct single-bit value, so any combination of them packs into one
     * int without collisions.
     */
    public enum DesiredCredential {
        ALL             (0x0001),
        SIGN            (0x0002),
        SIGN_EMAIL      (0x0004),
        ENCRYPT         (0x0008),
        ENCRYPT_EMAIL   (0x0010),
        CLIENT_AUTH     (0x0020),
        VALID_TIME      (0x0040),
        VALID_TIME_ONLY (0x0080),
        SELECT          (0x0100),
        IGNORE_TYPE     (0x0200),
        IGNORE_CERT     (0x0400);

        private final int intValue;

        DesiredCredential(int flavour) { intValue = flavour; }

        /**
         * ORs together the bits of every flag in the set; for example {SIGN, ENCRYPT} gives 0x0002
         * | 0x0008 = 0x000A, and an empty set gives 0. A null set throws when the loop iterates
         * it.
         */
        static int get(EnumSet<DesiredCredential> credentialTypes) {
            int result = 0;
            for(DesiredCredential t : credentialTypes)
                result |= t.getValue();
            return result;
        }

        public int getValue() { return intValue; }
    }

    public String deviceName;
    public String friendlyName;
    public String label;
    public String reference;
    public String serial;
    public String deviceID;
    public String userDefinedName;
    public String defaultUserDefinedName;
    public byte[] certificate;
    public int sort;

    /**
     * Assigns all ten fields in one call; the certificate array is stored by reference, not
     * copied.
     */
    public void set(String deviceName, String friendlyName, String label, String reference, String serial, String deviceID, String userDefinedName, String defaultUserDefinedName, byte[] certificate, int sort) {
        this.deviceName = deviceName;
        this.friendlyName = friendlyName;
        this.label = label;
        this.reference = reference;
        this.serial = serial;
        this.deviceID = deviceID;
        this.userDefinedName = userDefinedName;
        this.defaultUserDefinedName = defaultUserDefinedName;
        this.certificate = certificate;
        this.sort = sort;
    }

    /**
     * Joins deviceName and reference with a dot, so device "A" and reference "7" give "A.7"; a
     * null part appears as the text "null".
     */
    public String id() { return deviceName + "." + reference; }

    /**
     * Native counterpart taking the already combined bitmask; callers go through the EnumSet
     * overload.
     */
    private static native String[] List(int credentialTypes);

    public static String[] List(EnumSet<DesiredCredential> credentialTypes) {
        return List(DesiredCredential.get(credentialTypes));
    }

    public static native Object[] GetCertificateProperties(String credentialID);

    private static native Credential Get(String credentialID, int credentialTypes);
    public static Credential Get(String credentialID, EnumSet<DesiredCredential> credentialTypes) {
        return Get(credentialID, DesiredCredential.get(credentialTypes));
    }
    public static native Credential Find(String credentialID);
    private static synchronized native String Select(String title, int credentialTypes);
    public static synchronized String Select(String title, EnumSet<DesiredCredential> credentialTypes) {
        return Select(title, DesiredCredential.get(credentialTypes));
    }

    public static synchronized native byte[] SignData(String credentialId, byte[] data);
    public static synchronized native byte[] SignDataWithSerialNum(String credentialId,
                                                                   String signature,
                                                                   String key,
                                                                   String pin,
                                                                   String applicationContext,
                                                                   byte[] data);
}
