/*
 * Base fragment that styles its screen from application-level branding. onViewCreated looks up the
 * shared action view and splash image, and onResume reloads branding each time the fragment
 * resumes. Branding applies only when the application context implements BrandingHost; otherwise
 * the views keep their layout defaults. Subclasses must call super.onViewCreated so both view
 * fields are set before the first resume.
 */
package com.lanrilor.login.ui.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.fragment.app.Fragment;

import com.lanrilor.core.R;
import com.lanrilor.login.branding.BrandingCallback;
import com.lanrilor.login.branding.BrandingController;
import com.lanrilor.login.branding.BrandingHost;
import com.lanrilor.simplifiedenrollment.views.AWNextActionView;

/**
 * A special-purpose base class for fragments which request branding updates.
 */
public abstract class BrandedFragment extends Fragment implements BrandingCallback {

    protected AWNextActionView actionView;
    protected ImageView splashImage;

    private void applySplashBitmap(Bitmap splashBitmap) {
        // Receives the bitmap from loadSplashBranding and relies on the layout containing the
        // splash image view.
        splashImage.setImageBitmap(splashBitmap);
    }

    @CallSuper
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so branding changes made while the fragment was paused are picked
        // up.
        loadBranding();
    }

    @CallSuper
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        actionView = (AWNextActionView) view.findViewById(R.id.awsdk_action_view);
        splashImage = (ImageView) view.findViewById(R.id.awsdk_splash_img);
    }

    protected void loadBranding() {
        Context context = getActivity().getApplicationContext();

        // Without a BrandingHost application, branding is silently skipped.
        if (context instanceof BrandingHost) {
            BrandingController brandingController = ((BrandingHost) context).getBrandingController();

            onBrandingReady(brandingController);
        }
    }

    @Override
    public void onBrandingReady(BrandingController brandingController) {
        // Style the action view
        brandingController.applyToNextAction(actionView);

        // Set the splash bitmap.
        brandingController.loadSplashBranding(this::applySplashBitmap);
    }
}
