/*
 * When the auth mode is not stand-alone, this step obtains an SDK manager asynchronously. It
 * copies the anchor app's password into the model if the model has none, records the installed
 * anchor app version in the default shared preferences, then continues the chain. handle starts
 * the request and onResult finishes the step, with the model kept in a field between the two
 * calls. In stand-alone mode the model is passed on untouched.
 */
package com.lanrilor.sdk.context.awsdkcontext.anchor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import com.lanrilor.crypto.keyderivation.SecureBuffers;
import com.lanrilor.sdk.AbstractSDKBroadcastReceiver;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKManager;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.context.awsdkcontext.handlers.SDKBaseHandler;
import com.lanrilor.sdk.context.awsdkcontext.login.ManagedAppChain;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.ArrayUtils;

/**
 * {@link FetchPasswordHandler} fetches the anchor app password when no encryption key is set yet
 * and records the installed anchor app version.
 */
public class FetchPasswordHandler extends SDKBaseHandler implements SdkContextOperations.ResultCallback {

    private final static String TAG = "FetchPasswordAndCheckGr";
    private ManagedAppChain.ChainConfig ssoConfigProvider;
    private SdkContextOperations.ResultCallback listener;
    private SDKDataModel dataModel;

    public FetchPasswordHandler(ManagedAppChain.ChainConfig ssoConfigProvider, SdkContextOperations.ResultCallback listener) {
        this.ssoConfigProvider = ssoConfigProvider;
        this.listener = listener;
    }

    /**
     * Keeps the stored version name in step with the installed enrolled anchor app, and signals an
     * upgrade only when a previously stored version changes. Example: stored "1.0" and installed
     * "1.1" stores "1.1" and calls onAnchorAppUpgrade; stored empty and installed "1.1" stores
     * "1.1" with no upgrade signal; equal versions, ignoring case, write nothing.
     */
    @VisibleForTesting
    public static void storeAnchorAppVersion(Context context) {
        SharedPreferences sdkPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String enrolledAnchorAppPkgName = SDKManager.getCurrentEnrolledAnchorAppPackage(context);
        // With no enrolled anchor app the stored version is cleared, so a later enrollment is
        // recorded as a first install rather than an upgrade.
        if (enrolledAnchorAppPkgName.isEmpty()) {
            sdkPreferences.edit().putString("awSdkEnrolledAnchorAppPkgNameVersion", "").apply();
        } else {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(enrolledAnchorAppPkgName, 0);
                String preEnrollmentAnchorAppVersion = sdkPreferences.getString("awSdkEnrolledAnchorAppPkgNameVersion", "");
                if (preEnrollmentAnchorAppVersion.isEmpty() || !preEnrollmentAnchorAppVersion.equalsIgnoreCase(packageInfo.versionName)) {
                    sdkPreferences.edit().putString("awSdkEnrolledAnchorAppPkgNameVersion", packageInfo.versionName).apply();
                    String message = "Anchor app version name set to " + packageInfo.versionName;
                    if (!preEnrollmentAnchorAppVersion.isEmpty())
                        AbstractSDKBroadcastReceiver.onAnchorAppUpgrade(context);
                }
            } catch (PackageManager.NameNotFoundException ex) {
                LanriLorLog.info(TAG, "Anchor app not found");
                // An enrolled package that is not installed also clears the stored version.
                sdkPreferences.edit().putString("awSdkEnrolledAnchorAppPkgNameVersion", "").apply();
            }
        }
    }

    @Override
    public void onError(LanriLorSDKException e) {
        listener.onError(e);
    }

    @Override
    public void handle(SDKDataModel dataModel) {
        this.dataModel = dataModel;
        logStart(dataModel);
        // Only non-stand-alone modes use the anchor app; the SDK manager is delivered later to
        // onResult.
        if (!"standAlone".equals(dataModel.getAuthMode()))
            dispatcher.initSdkManager(0, this, ssoConfigProvider.getContext());
        else
            proceed(dataModel);
    }

    @Override
    public void onResult(int resultCode, Object result) {
        SDKManager sdkManager = ((SDKManager) result);
        try {
            // A password already in the model is kept; the anchor app's password only fills an
            // empty one.
            if (ArrayUtils.isEmptyChars(dataModel.getPassword())) {
                String password = sdkManager.getSecureAppInfo().getPassword();
                if (!TextUtils.isEmpty(password)) {
                    char[] pass = SecureBuffers.registerChars(password.toCharArray(), 100);
                    dataModel.setPassword(pass);
                }
            }
            storeAnchorAppVersion(SDKContextHolder.getInstance().getContext());
        } catch (LanriLorSDKException e) {
            // Reading the secure app info shares this try with the version update, so if it throws
            // the version is not stored either; the error is only logged and the chain still
            // proceeds.
            LanriLorLog.error(TAG, "Login: error retrieving the data; " + e.getMessage());
        }
        proceed(dataModel);
    }
}
