/*
 * Fetches SDK settings from the console over a secure channel and returns them as a string, with
 * the literal "Unable to fetch settings" standing for any failure. The four constructors all
 * funnel into the eight-argument one; the others fill in null for what they do not take, and the
 * app's own package where no package name is given. getSettings runs fetchSettings, which stamps
 * the channel with the SDK version and settings key, wraps a SettingsSecureMessage in a
 * SecureMessage and sends it. A 200 status records the server's console version, and any other
 * status goes to handleBadResponse, which subclasses may override.
 */
package com.lanrilor.sdk.configuration;

import android.content.Context;

import com.lanrilor.exception.NetworkException;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.net.securechannel.SecureChannel;
import com.lanrilor.net.securechannel.SecureMessage;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.storage.PreferenceErrorListener;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.NetworkUtils;
import com.lanrilor.util.ReportAdapterUtil;

import java.net.MalformedURLException;

public class SettingsProvider
{
    private static final String TAG = "SettingsProvider";

    protected Context context;
    /**
     * The console server address handed to each SettingsSecureMessage.
     */
    protected ServerAddress httpClient;
    protected String alternateUrl;

    private String sdkVersion;
    private String settingsKey;
    private String groupId;
    protected String packageName;
    private SecureChannel secureChannel;

    /**
     * @deprecated use {@link #SettingsProvider(Context, SecureChannel, ServerAddress, String, String, String)} instead.
     */
    @Deprecated
    public SettingsProvider(Context context, SecureChannel secureChannel, ServerAddress lanrilorServer, String sdkVersion, String groupId)
    {
        this(context, null, lanrilorServer, sdkVersion, null, groupId, secureChannel, context.getPackageName());
    }

    /**
     * @param context       app context
     * @param secureChannel secure channel
     * @param serverAddress console aw server address
     * @param sdkVersion    sdk version
     * @param settingsKey   settings key
     * @param groupId       APP grouping id
     */
    public SettingsProvider(Context context, SecureChannel secureChannel, ServerAddress serverAddress, String sdkVersion, String settingsKey, String groupId)
    {
        this(context, null, serverAddress, sdkVersion, settingsKey, groupId, secureChannel, context.getPackageName());
    }

    /**
     * @deprecated use {@link #SettingsProvider(Context, String, ServerAddress, String, String, String, SecureChannel, String)} instead
     */
    @Deprecated
    public SettingsProvider(Context context, String consoleVersion, ServerAddress lanrilorServer, String sdkVersion, String groupId, SecureChannel secureChannel, String packageName)
    {
        // The consoleVersion argument is stored as the alternate URL, and no settings key is set.
        this(context, consoleVersion, lanrilorServer, sdkVersion, null, groupId, secureChannel, packageName);
    }

    /**
     * @param context         app context
     * @param alternateUrl    alternate URL
     * @param httpClient      console aw server address
     * @param sdkVersion      sdk version
     * @param settingsKey     settings key
     * @param groupId         APP grouping id
     * @param secureChannel   secure channel
     * @param packageName     package name of the APP
     */
    public SettingsProvider(Context context, String alternateUrl, ServerAddress httpClient, String sdkVersion, String settingsKey, String groupId, SecureChannel secureChannel, String packageName)
    {
        this.context = context;
        this.alternateUrl = alternateUrl;
        this.httpClient = httpClient;
        this.sdkVersion = sdkVersion;
        this.groupId = groupId;
        this.packageName = packageName;
        this.secureChannel = secureChannel;
        this.settingsKey = settingsKey;
    }

    private boolean isSecureChannelAvailable(SecureChannel secureChannel)
    {
        // Null-safe check that only asks the channel when one exists.
        return secureChannel != null && secureChannel.isValid();
    }

    private String fetchSettings()
    {
        // Starts as the failure sentinel and is replaced only when the inner message reports
        // success, so every other path returns this string.
        String settingsResponse = "Unable to fetch settings";
        // With no channel or an invalid one, nothing is sent and the sentinel is returned at once.
        if (this.secureChannel != null && this.secureChannel.isValid())
        {
            // Version and key are set on the channel itself before the message is built, so the
            // channel carries them for this request.
            this.secureChannel.setSdkVersion(this.sdkVersion);
            this.secureChannel.setSettingsKey(this.settingsKey);

            SettingsSecureMessage secureMessage = new SettingsSecureMessage(this.secureChannel, this.httpClient, this.sdkVersion, this.groupId, this.packageName);
            SecureMessage secureChannelMessage = new SecureMessage(this.secureChannel, secureMessage);

            try
            {
                // Checked before sending, so being offline raises a NetworkException instead of
                // attempting the send.
                if (!NetworkUtils.isNetworkConnected(this.context))
                {
                    throw new NetworkException("No network connectivity to fetch settings");
                }

                secureChannelMessage.send();

                // Only a 200 response updates the stored console version. commit writes it
                // synchronously before the settings are read.
                if (secureChannelMessage.getResponseStatusCode() == 200)
                {
                    SDKContextHolder.getInstance().getConsolePreferences().edit().putString("console_version", secureChannelMessage.getServerVersion()).commit();
                }
                else
                {
                    // A bad status is logged and reported but does not return early; the outcome
                    // still depends on isSucceeded below.
                    this.handleBadResponse(secureChannelMessage);
                }

                if (secureMessage.isSucceeded())
                {
                    settingsResponse = secureMessage.getSettingsResponse();
                }
            }
            catch (MalformedURLException ex)
            {
                // A malformed URL is only logged, and the sentinel is returned.
                LanriLorLog.error(TAG, "Error sending secure channel message : " + ex.getMessage());
            }
        }

        return settingsResponse;
    }

    public String getSettings()
    {
        return this.fetchSettings();
    }

    /**
     * Logs the status and reports a FETCH_EXCEPTION preference error through ReportAdapterUtil. It
     * is protected so subclasses can change the handling.
     */
    protected void handleBadResponse(SecureMessage message)
    {
        String errorMessage = "Bad http response for settings: " + message.getResponseStatusCode();
        LanriLorLog.warn(TAG, errorMessage);
        ReportAdapterUtil.reportPreferenceError(this.context, PreferenceErrorListener.PreferenceErrorCode.FETCH_EXCEPTION, errorMessage);
    }

    /**
     * @deprecated use {@link #handleBadResponse(com.lanrilor.net.securechannel.SecureMessage)}  instead.
     */
    @Deprecated
    protected void handleBadResponse(SettingsMessage message)
    {
        // Only logs. fetchSettings calls the SecureMessage overload, not this one.
        LanriLorLog.error(TAG, "bad http response for settings: " + message.getResponseStatusCode());
    }
}
