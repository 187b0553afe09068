package com.lanrilor.login.branding;

/**
 * Implemented by the application object; screens cast the application context to it.
 */
public interface BrandingHost {
    BrandingController getBrandingController();

    boolean isBrandingAvailable();
}
