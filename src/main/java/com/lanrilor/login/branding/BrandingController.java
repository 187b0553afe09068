package com.lanrilor.login.branding;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.lanrilor.simplifiedenrollment.views.AWNextActionView;

/**
 * The console's branding (colours, company logo) as the login screens apply it.
 */
public interface BrandingController {

    /**
     * @return the branded primary colour, or null when branding is off or sets none.
     */
    @Nullable
    Integer getPrimaryColor();

    /**
     * Hands the splash screen its logo on the main thread; not called when there is none.
     */
    void loadSplashBranding(BitmapCallback callback);

    /**
     * Hands a login screen its logo on the main thread; not called when there is none.
     */
    void loadBranding(BitmapCallback callback);

    /**
     * Colours the action button with the primary colour; a null view is left alone.
     */
    void applyToNextAction(@Nullable AWNextActionView nextActionView);

    interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }
}
