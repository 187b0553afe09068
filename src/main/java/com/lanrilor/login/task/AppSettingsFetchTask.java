/*
 * Supplies the application settings for a configuration type, preferring the copy cached in
 * console preferences and otherwise fetching through a settings provider over a secure channel.
 * execute picks exactly one outcome: an empty configType needs no settings (33); a usable cached
 * value is returned (34) unless forceRefresh is set; no network gives 1. A network fetch yields 31
 * for a provisioning document, 35 for any other content, and 32 for the failure marker string or a
 * NetworkException. The provider is built lazily on the first network fetch and kept in a field,
 * so the test constructor can inject its own.
 */
package com.lanrilor.login.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import com.lanrilor.core.R;
import com.lanrilor.core.task.BaseTask;
import com.lanrilor.core.task.TaskResult;
import com.lanrilor.exception.NetworkException;
import com.lanrilor.log.eventreporting.Category;
import com.lanrilor.log.eventreporting.EventSeverity;
import com.lanrilor.log.eventreporting.EventType;
import com.lanrilor.log.eventreporting.LogEvent;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.net.securechannel.SecureChannel;
import com.lanrilor.sdk.configuration.AppStatusSettings;
import com.lanrilor.sdk.configuration.SettingsProvider;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.AuditLog;
import com.lanrilor.util.NetworkUtils;
import com.lanrilor.util.SecureChannelConfig;

public class AppSettingsFetchTask extends BaseTask
{
    private String configType;
    private final String logTag = "AppSettingsFetch";
    private SecureChannelConfig requestFactory;
    private SharedPreferences preferences;
    private SettingsProvider settingsProvider;
    private String groupId;
    private boolean forceRefresh;

    @Deprecated
    public AppSettingsFetchTask(Context context, String configType)
    {
        // Passing null resolves to the String groupId overload, because null cannot be a boolean,
        // so groupId stays null.
        this(context, configType, null);
    }

    @Deprecated
    public AppSettingsFetchTask(Context context, String configType, boolean forceRefresh)
    {
        // The flag is set after delegation, so this chain leaves groupId null and only adds
        // forceRefresh.
        this(context, configType);
        this.forceRefresh = forceRefresh;
    }

    public AppSettingsFetchTask(Context context, String configType, String groupId)
    {
        super(context);
        this.configType = configType;
        this.groupId = groupId;
        requestFactory = new SecureChannelConfig();
        // settingsProvider is left null here on purpose; execute creates it only when a network
        // fetch is actually needed.
        preferences = SDKContextHolder.getInstance().getConsolePreferences();
    }

    public AppSettingsFetchTask(Context context, String configType, String groupId, boolean forceRefresh)
    {
        this(context, configType, groupId);
        this.forceRefresh = forceRefresh;
    }

    /**
     * Leaves groupId null and forceRefresh false; a non-null settingsProvider here means execute
     * skips building AppStatusSettings.
     */
    @VisibleForTesting
    AppSettingsFetchTask(Context context, String configType, SecureChannelConfig requestFactory,
                        SharedPreferences preferences, SettingsProvider settingsProvider)
    {
        super(context);
        this.configType = configType;
        this.requestFactory = requestFactory;
        this.preferences = preferences;
        this.settingsProvider = settingsProvider;
    }

    private void logSettingsEvent()
    {
        // Called only after a provisioning document was fetched, and configType is known to be
        // non-empty by then.
        AuditLog.log(LogEvent.builder().eventType(EventType.Information).category(Category.ActiveSync)
                .action("Settings").severity(EventSeverity.Notice).attribute("configType", configType+"").build());
    }

    private boolean isProvisioningDocument(String settings)
    {
        // Only the prefix and suffix are checked, without trimming. For example, a document with a
        // leading space or a trailing newline is rejected and reported as code 35.
        return settings.startsWith("<wap-provisioningdoc") && settings.endsWith("</wap-provisioningdoc>");
    }

    private void setResult(boolean isSuccess, int code, Object data)
    {
        result.setSuccess(isSuccess);
        result.setCode(code);
        result.setData(data);
    }

    @Override
    public String getName()
    {
        return "com.airwtach.core.login.ACTION_FETCH_APP_SETTINGS";
    }

    @Override
    public TaskResult execute()
    {
        if (TextUtils.isEmpty(configType))
        {
            setResult(true, 33, "Settings not required");
        }
        else
        {
            String appSettings = preferences.getString("appSettings", "");
            // All three conditions must hold to use the cache. Note that the marker is compared
            // ignoring case here, while the fetch path below compares it exactly.
            if (!TextUtils.isEmpty(appSettings) && !appSettings.equalsIgnoreCase("Unable to fetch settings") && !forceRefresh)
            {
                setResult(true, 34, appSettings);
            }
            else
            {
                if (NetworkUtils.isNetworkConnected(context))
                {
                    ServerAddress hostInfo = requestFactory.getHostInfo();
                    // The stored group id is passed alongside the constructor's groupId, which may
                    // be null for the deprecated constructors.
                    String storedGroupId = preferences.getString("groupId", "");
                    // Built once per task instance; later execute calls reuse it along with the
                    // host info captured at that time.
                    if (settingsProvider == null)
                    {
                        SecureChannel secureChannel = requestFactory.getSecureChannel(context);
                        settingsProvider = new AppStatusSettings(context, secureChannel, hostInfo, configType, groupId, storedGroupId);
                    }
                    try
                    {
                        String settings = settingsProvider.getSettings();
                        if (settings.equals("Unable to fetch settings"))
                        {
                            setResult(false, 32,
                                    context.getString(R.string.awsdk_message_application_settings_fetch_failed));
                        }
                        else
                        {
                            if (isProvisioningDocument(settings))
                            {
                                setResult(true, 31, settings);
                                logSettingsEvent();
                            }
                            else
                            {
                                setResult(false, 35,
                                        context.getString(R.string.awsdk_message_application_settings_fetch_failed));
                            }
                        }
                    }
                    catch (NetworkException e)
                    {
                        setResult(false, 32,
                                context.getString(R.string.awsdk_message_settings_fetch_failed_no_network));
                    }
                    // Returning here keeps the no-connection result below limited to the offline
                    // case.
                    return result;
                }
                setResult(false, 1,
                        context.getString(R.string.awsdk_no_internet_connection));
            }
        }
        return result;
    }
}
