/*
 * Static helpers for biometrics. One asks BiometricManager whether authentication can run now. The
 * other builds a prompt bound to a fragment and starts it, reporting results through the caller's
 * callback. The private constructor keeps the class from being instantiated.
 */
package com.bradaria.pivd;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;

public class BiometricUtil {

    private BiometricUtil() {

    }

    public static boolean isBiometricAvailable(@NonNull Context context) {
        androidx.biometric.BiometricManager biometricManager = androidx.biometric.BiometricManager.from(context);
        // Returns true only when canAuthenticate() returns 0 (BIOMETRIC_SUCCESS). Any other result counts as unavailable.
        return biometricManager.canAuthenticate() == 0;
    }

    public static void showBiometricPrompt(@NonNull Context context,
                                           @NonNull Fragment fragment,
                                           @NonNull BiometricPrompt.AuthenticationCallback authenticationCallback) {
        // The main executor delivers callbacks on the main thread, and the prompt is tied to the
        // fragment's lifecycle.
        BiometricPrompt biometricPrompt = new BiometricPrompt(fragment,
                androidx.core.content.ContextCompat.getMainExecutor(context.getApplicationContext()),
                authenticationCallback);
        // The negative button text is required because this prompt does not allow a
        // device-credential fallback. Pressing the button ends authentication with an error
        // reported through the callback.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(context.getString(R.string.biometric_description))
                .setSubtitle(context.getString(R.string.pdf_signing_biometric_prompt_subtitle))
                .setNegativeButtonText(context.getString(R.string.pdf_signing_biometric_prompt_negative_text))
                .build();
        biometricPrompt.authenticate(promptInfo);
    }
}
