package com.pspdfkit.internal;

/*
 * Stand-in for the PDF kit's licence check (the kit's native core is not available). The app
 * gives the kit no licence, so no licensed feature is granted: every feature check says no.
 */
public final class LicenseManager {
    private static final LicenseManager INSTANCE = new LicenseManager();

    private LicenseManager() {
    }

    public static LicenseManager getInstance() {
        return INSTANCE;
    }

    public boolean isDigitalSignatureEnabled() {
        return false;
    }

    public boolean hasDigitalSignatureFeature() {
        return isDigitalSignatureEnabled();
    }

    public boolean hasRedactionLicense() {
        return false;
    }

    public boolean isFullTextSearchLicensed() {
        return false;
    }
}
