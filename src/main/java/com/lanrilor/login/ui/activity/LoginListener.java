/*
 * Declares callbacks for login progress: step changes tagged by a source-only marker annotation,
 * authentication errors carrying the SDK exception, and completion with a boolean flag.
 */
package com.lanrilor.login.ui.activity;

import com.lanrilor.sdk.LanriLorSDKException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface LoginListener {

    @Retention(RetentionPolicy.SOURCE)
    @interface Marker {
    }

    void onStepChanged(@Marker int step);

    void onAuthenticationError(LanriLorSDKException lanriLorSDKException);

    void onLoginFinished(boolean intune);
}
