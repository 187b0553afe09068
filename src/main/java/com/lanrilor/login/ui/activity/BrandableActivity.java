package com.lanrilor.login.ui.activity;

import androidx.annotation.CallSuper;
import androidx.appcompat.app.AppCompatActivity;

import com.lanrilor.login.branding.BrandingCallback;
import com.lanrilor.login.branding.BrandingController;
import com.lanrilor.login.branding.BrandingHost;

/**
 * Base for screens that take branding; the branding hook fires on every resume, so subclasses see
 * it again after returning from another activity.
 */
public abstract class BrandableActivity extends AppCompatActivity implements BrandingCallback {

    protected void applyBranding() {

        // Without a BrandingHost application no branding is applied and onBrandingReady is never
        // called.
        if (getApplicationContext() instanceof BrandingHost) { // Wrap this cast in an if statement in case the app does not implement the brandingHost
            BrandingController brandingController = ((BrandingHost) getApplicationContext()).getBrandingController();
            onBrandingReady(brandingController);
        }
    }

    @CallSuper
    @Override
    protected void onResume() {
        super.onResume();
        applyBranding();
    }
}
