package com.lanrilor.login.branding;

/**
 * The branding the application hands out through BrandingHost.getBrandingController().
 */
public interface BrandingManager extends BrandingController {
}
