/*
 * Settings provider that checks enrollment with the status endpoint before it fetches settings. If
 * the device is reported as not enrolled, it triggers an enterprise wipe push, asks the SDK
 * service to clear app data, and returns a sentinel string instead of settings. Otherwise the
 * fetch is left to SettingsProvider.
 */
package com.lanrilor.sdk.configuration;

import android.content.Context;

import com.lanrilor.net.ServerAddress;
import com.lanrilor.net.securechannel.SecureChannel;
import com.lanrilor.sdk.LanriLorSDKServiceIntentHelper;
import com.lanrilor.sdk.p2p.EnterpriseWipeChannel;
import com.lanrilor.sdk.shareddevice.ClearReasonCode;
import com.lanrilor.util.LanriLorLog;

public class AppStatusSettings extends SettingsProvider {


    /**
     * use another constructor
     */
    @Deprecated
    public AppStatusSettings(Context context, SecureChannel secureChannel, ServerAddress serverAddress, String groupId, String packageName) {
        // Passes a null OAuth token to SettingsProvider.
        super(context, secureChannel, serverAddress, groupId, null, packageName);
    }


    public AppStatusSettings(Context context, SecureChannel secureChannel, ServerAddress serverAddress, String groupId, String oauthToken, String packageName) {
        super(context, secureChannel, serverAddress, groupId, oauthToken, packageName);
    }

    private void clearAppSettings(){
        LanriLorLog.warn("SDKClearApp", "clearing app settings after status from settings endpoint");
        EnterpriseWipeChannel.triggerPush(context);
        new LanriLorSDKServiceIntentHelper(context).clearAppData(ClearReasonCode.APP_STATUS_ENDPOINT);
    }

    @Override
    public String getSettings() {
        // BaseSettings.load ignores exactly this text, without regard to case, so returning it
        // leaves previously loaded settings in place rather than failing to parse.
        final String invalidSettingsValue = "Unable to fetch settings";
        String settings;
        // isDeviceEnrolled is a @WorkerThread network call that may query twice, so getSettings
        // must not run on the main thread; UnEnrolled or DeviceNotFound takes this branch.
        if (!EnrollmentStatusUtil.isDeviceEnrolled(alternateUrl, httpClient.getHostUrl(), context)) {

            LanriLorLog.warn("SDKClearApp", "app status endpoint indicates this app is not managed... clearing app settings");
            clearAppSettings();
            settings = invalidSettingsValue;

        } else {
            settings = super.getSettings();
        }
        return settings;
    }

}
