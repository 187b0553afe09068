/*
 * Runs as a task that yields SDK settings in a TaskResult, preferring a cached copy and otherwise
 * pulling a fresh one over a secure channel. execute first reads the cached "sdkSettings" string
 * from the console preferences, and a usable copy ends the task with code 23. When online, a
 * SettingsProvider fetches the settings; it is either injected or built on first use from the
 * secure channel config and the stored group id. The response must be a wap-provisioning XML
 * document before the result is final. Success stamps the fetch time in the same preferences and
 * emits an audit event, and being offline ends the task with code 1.
 */
package com.lanrilor.sdk.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.lanrilor.core.R;
import com.lanrilor.core.task.BaseTask;
import com.lanrilor.core.task.TaskResult;
import com.lanrilor.log.eventreporting.Category;
import com.lanrilor.log.eventreporting.EventSeverity;
import com.lanrilor.log.eventreporting.EventType;
import com.lanrilor.log.eventreporting.LogEvent;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.net.securechannel.SecureChannel;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.AuditLog;
import com.lanrilor.util.NetworkUtils;
import com.lanrilor.util.SecureChannelConfig;

public class FetchSdkSettingsTask extends BaseTask
{

    private final String tag = FetchSdkSettingsTask.class.getSimpleName();
    /**
     * Null until execute first needs it, unless injected by the test constructor. Once built it is
     * kept, so later executes of the same task reuse its host, group id and channel.
     */
    private SettingsProvider settingsProvider;
    /**
     * Console preferences that hold the cached settings, the group id and the last fetch time.
     */
    private SharedPreferences preferences;
    private SecureChannelConfig settingsHelper;
    private String configType;
    /**
     * When true, execute skips the cached copy and always goes to the network.
     */
    private boolean forceFetch = false;
    private String packageName;

    /**
     * Lets tests inject preferences, config helper and provider; configType stays null and
     * packageName unset here.
     */
    @VisibleForTesting
    protected FetchSdkSettingsTask(Context context, SharedPreferences preferences, SecureChannelConfig settingsHelper, SettingsProvider settingsProvider)
    {
        super(context);
        this.preferences = preferences;
        this.settingsHelper = settingsHelper;
        this.settingsProvider = settingsProvider;
    }

    public FetchSdkSettingsTask(Context context, String configType)
    {
        this(context, false, configType);
    }

    public FetchSdkSettingsTask(Context context, boolean forceFetch, String configType)
    {
        // Defaults the requesting package to the calling app's own package.
        this(context, forceFetch, configType, context.getPackageName());
    }

    public FetchSdkSettingsTask(Context context, boolean forceFetch, String configType, @NonNull String packageName)
    {
        super(context);
        // Bound once at construction, so this task keeps using these preferences even if
        // SDKContextHolder later hands out a different context.
        this.preferences = SDKContextHolder.getInstance().getConsolePreferences();
        this.settingsHelper = new SecureChannelConfig();

        // An empty or null config type falls back to "21", which is also what the audit event
        // reports.
        this.configType = TextUtils.isEmpty(configType) ? ConfigurationProvider.VERSION_21 : configType;
        this.forceFetch = forceFetch;
        this.packageName = packageName;

    }


    private void reportConfigEvent(boolean success)
    {
        
        
        // Only successful runs are audited; a failed fetch produces no event.
        if(success)
        {
            LogEvent.EventBuilder event = LogEvent.builder().eventType(EventType.Interaction)
                                                 .category(Category.ActiveSync).action("Settings");
            event = event.severity(EventSeverity.Notice);
            event = event.attribute("configType", "" + configType);
            AuditLog.log(event.build());
        }
    }

    /**
     * Matches the exact opening and closing tags, case-sensitively, so leading whitespace or an
     * XML declaration before the root makes the response count as invalid.
     */
    private boolean isWapProvisioningDoc(String response)
    {
        try
        {
            if (response.startsWith("<wap-provisioningdoc") && response.endsWith("</wap-provisioningdoc>"))
            {
                return true;
            }
        }
        catch (Exception ex)
        {
            throw ex;
        }
        return false;
    }

    /**
     * Writes all three fields of the shared result, and a later call replaces every field, so the
     * last call in execute decides the outcome.
     */
    private void reportResult(boolean success, int code, Object response)
    {

        result.setSuccess(success);
        result.setCode(code);
        result.setData(response);
    }

    @Override
    public String getName()
    {
        return "com.airwtach.core.login.ACTION_FETCH_SDK_SETTINGS";
    }

    @Override
    public TaskResult execute()
    {
        String item = "";
        // The cache is consulted only once the SDK has left IDLE. While idle, item stays empty and
        // a fetch is always attempted.
        if (SDKContextHolder.getInstance().getState() != SDKContext.State.IDLE)
        {
            item = preferences.getString("sdkSettings", "");
        }

        // The stored failure sentinel is compared case-insensitively and counts as no cache, just
        // like an empty value.
        if (!TextUtils.isEmpty(item) && !item.equalsIgnoreCase(("Unable to fetch settings")) && !forceFetch)
        {
            reportResult(true, 23, item);
            String logMessage = tag + " SDK settings already present";
            return result;
        }

        if (NetworkUtils.isNetworkConnected(context))
        {
            ServerAddress hostInfo = settingsHelper.getHostInfo();
            String groupId = preferences.getString("groupId", "");

            // Only built when none was injected; hostInfo and groupId are captured now and not
            // re-read on later runs.
            if (settingsProvider == null)
            {
                SecureChannel secureChannel = settingsHelper.getSecureChannel(context);
                settingsProvider = new SettingsProvider(context, null, hostInfo, configType, null, groupId, secureChannel, packageName);
            }

            // Yields the literal "Unable to fetch settings" when the channel is missing or invalid
            // or the server call did not succeed.
            String settings = settingsProvider.getSettings();


            //if unable to fetch the settings via secure channel
            if (settings.equals("Unable to fetch settings"))
            {
                LanriLorLog.warn(tag, "unable to fetch sdk settings from secure channel");
                reportResult(false, 22, context.getString(R.string.awsdk_message_sdk_settings_fetch_failed));
            }
            else
            {
                reportResult(true, 21, settings);
            }

            //validate response for expected wap provisioning xml document
            if (!isWapProvisioningDoc(settings))
            {
                // This check overwrites the code chosen just above. The sentinel text also fails
                // here, so a failed fetch ends as 24, and only a full wap-provisioning document
                // ends as 25 with the raw XML as data.
                String message = context.getString(R.string.awsdk_message_sdk_settings_fetch_failed);
                reportResult(false, 24, message);
            }
            else
            {
                reportResult(true, 25, settings);

            }

            if (result.isSuccess())
            {
                // Only a validated document (code 25) arrives here with success, so the timestamp
                // marks the last good fetch; apply writes it asynchronously.
                preferences.edit().putLong("sdk_settings_fetch_time", System.currentTimeMillis()).apply();
            }

            reportConfigEvent(result.isSuccess());

            return result;
        }

        // With no network the task ends with code 1 and the localized no-connection message, and
        // neither the cache nor the fetch time is touched.
        reportResult(false, 1, context.getString(R.string.awsdk_no_internet_connection));
        return result;
    }

}
