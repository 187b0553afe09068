// Stand-in for the SCEP client library (libscep and its Java layer, not available): holds the
// logger the app registered.
package com.lanrilor.sdk.certificate.scep.logging;

public final class SCEPLoggerRegistry {
    private static volatile SCEPLogger logger;

    private SCEPLoggerRegistry() {
    }

    public static void registerLogger(SCEPLogger scepLogger) {
        logger = scepLogger;
    }

    static SCEPLogger getLogger() {
        return logger;
    }
}
