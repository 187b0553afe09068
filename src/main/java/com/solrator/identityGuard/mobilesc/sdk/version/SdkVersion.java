package com.solrator.identityGuard.mobilesc.sdk.version;

/**
 * The SDK's version: the short form and the full form with its build number.
 */
public class SdkVersion {

    private static final String VERSION = "2.1";
    private static final String BUILD = "0";

    public String getVersion() {
        return VERSION;
    }

    public String getFullVersion() {
        return VERSION + "." + BUILD;
    }
}
