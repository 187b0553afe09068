// Stand-in for the SCEP client library (libscep and its Java layer, not available): forwards to
// the registered logger, if any.
package com.lanrilor.sdk.certificate.scep.logging;

public final class SCEPLog {
    private SCEPLog() {
    }

    public static void d(String tag, String message) {
        SCEPLogger logger = SCEPLoggerRegistry.getLogger();
        if (logger != null) {
            logger.d(tag, message);
        }
    }

    public static void e(String tag, String message) {
        SCEPLogger logger = SCEPLoggerRegistry.getLogger();
        if (logger != null) {
            logger.e(tag, message);
        }
    }

    public static void e(String tag, String message, Throwable throwable) {
        SCEPLogger logger = SCEPLoggerRegistry.getLogger();
        if (logger != null) {
            logger.e(tag, message, throwable);
        }
    }
}
