package com.mideria.util;

import java.text.MessageFormat;

/**
 * Text helpers of the workflow dialogs: message formatting and input checks.
 */
public final class CryptoEngine {

    private CryptoEngine() {
    }

    /** Formats a translated message template ("{0} attempts remaining") with its values. */
    public static String hashToString(String template, Object[] values) {
        return template == null ? "" : MessageFormat.format(template.replace("'", "''"), values);
    }

    /** The entered one-time password without surrounding white space. */
    public static String signPayload(String otp) {
        return otp == null ? "" : otp.trim();
    }

    /** Whether the text has content to show. */
    public static boolean stringDigest(String text) {
        return text != null && !text.isEmpty();
    }
}
