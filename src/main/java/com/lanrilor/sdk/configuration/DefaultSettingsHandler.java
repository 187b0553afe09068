package com.lanrilor.sdk.configuration;

import android.os.Bundle;

import com.lanrilor.core.LanriLorDevice;

/**
 * The default settings handler.
 */
public class DefaultSettingsHandler implements SettingsCallback {

    /**
     * The attribute key used to get the device identifier.
     */
    public static final String KEY_DEVICE_IDENTIFIER = "device-identifier";

    /**
     * The attribute key used to get the certificate Bundle.
     */
    public static final String KEY_CERTIFICATE_ALIAS = "certificate-alias";

    @Override
    public void onSettingsReceived(final Settings settings, final Bundle appBundle, final String sdkAttributeName,
                                   final String appLevelAttibuteName,
                                   final String value) {

        // Other attribute names are ignored here and leave the bundle unchanged.
        if (KEY_DEVICE_IDENTIFIER.equals(sdkAttributeName)) {
            // The device UID is read from the settings' context; the value in the XML is not used.
            final String agentId = LanriLorDevice.getAwDeviceUid(settings.getContext());
            appBundle.putString(appLevelAttibuteName, agentId);
        } else if (KEY_CERTIFICATE_ALIAS.equals(sdkAttributeName)) {
            // An unknown alias gives an empty bundle when there is no parser.
            final Bundle bundle = settings.getCertificateBundle(value);
            appBundle.putBundle(appLevelAttibuteName, bundle);
        }
    }
}
