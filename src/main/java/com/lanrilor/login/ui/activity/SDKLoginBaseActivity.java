/*
 * Base for the login screens. In onCreate it lays a transparent, untitled action bar over the
 * content and adds a custom up arrow on every screen except SDKPasscodeActivity. If isSdkActive()
 * is false, it sends the user back to the splash screen. When branding is ready, it styles
 * nextActionView and loads the splash bitmap into splashImage. Subclasses must assign both fields
 * from their layouts, because the branding callbacks use them without null checks.
 */
package com.lanrilor.login.ui.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.lanrilor.core.R;
import com.lanrilor.login.branding.BrandingController;
import com.lanrilor.login.session.SessionManager;
import com.lanrilor.simplifiedenrollment.views.AWNextActionView;

public abstract class SDKLoginBaseActivity extends SDKSplashBaseActivity {

    protected AWNextActionView nextActionView;
    protected ImageView splashImage;

    private void showSplashBitmap(Bitmap splashBitmap) {
        splashImage.setImageBitmap(splashBitmap);
    }

    @Override
    public void onBrandingReady(BrandingController brandingController) {
        brandingController.applyToNextAction(nextActionView);
        // The bitmap comes back through the method reference to showSplashBitmap, which needs
        // splashImage to be assigned already.
        brandingController.loadBranding(this::showSplashBitmap);
    }

    @Override
    public int getSplashTheme() {
        return R.style.SimplifiedEnrollmentLoginTheme;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call has to come
        // before super.onCreate. The overlay feature lets the layout draw under the transparent
        // action bar.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();
        // The passcode screen gets no up button. The title, background and elevation below still
        // apply to it.
        if (!(this instanceof SDKPasscodeActivity)) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            final Drawable upArrow = ContextCompat.getDrawable(getApplicationContext(), R.drawable.awsdk_back_arrow_toolbar);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
            actionBar.setHomeButtonEnabled(true);
        }
        actionBar.setTitle("");
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        actionBar.setElevation(0);

        // finish() does not stop the code that follows, so a subclass's onCreate still runs to the
        // end after this branch.
        if (!isSdkActive()) {
            SessionManager.launchSplash(getApplicationContext());
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean retStatus;

        // The up arrow goes through onBackPressed, so subclasses that override back handling also
        // control the up arrow.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            retStatus = true;
        } else {
            retStatus = super.onOptionsItemSelected(item);
        }

        return retStatus;
    }
}
