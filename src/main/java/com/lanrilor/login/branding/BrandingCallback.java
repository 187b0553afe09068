package com.lanrilor.login.branding;

/**
 * A screen that styles itself once the application's branding is at hand.
 */
public interface BrandingCallback {
    void onBrandingReady(BrandingController brandingController);
}
