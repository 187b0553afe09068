package com.bradaria.pivd;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;

/**
 * Static helpers only; the private constructor blocks instances.
 */
public class BiometricUtil {

    private BiometricUtil() {

    }

    public static boolean isBiometricAvailable(@NonNull Context context) {
        androidx.biometric.e biometricManager = androidx.biometric.e.h(context);
        // Returns true only when a() returns 0. Any other result counts as unavailable.
        return biometricManager.a() == 0;
    }

    public static void showBiometricPrompt(@NonNull Context context,
                                           @NonNull Fragment fragment,
                                           @NonNull BiometricPrompt.a authenticationCallback) {
        // The prompt is tied to the fragment's lifecycle. The callback receives the result of
        // authentication.
        BiometricPrompt biometricPrompt = new BiometricPrompt(fragment,
                androidx.core.content.d.k(context.getApplicationContext()),
                authenticationCallback);
        // Title, subtitle and negative-button text come from string resources.
        BiometricPrompt.d promptInfo = new BiometricPrompt.d.a()
                .h(context.getString(R.string.biometric_description))
                .g(context.getString(R.string.pdf_signing_biometric_prompt_subtitle))
                .f(context.getString(R.string.pdf_signing_biometric_prompt_negative_text))
                .a();
        biometricPrompt.b(promptInfo);
    }
}
