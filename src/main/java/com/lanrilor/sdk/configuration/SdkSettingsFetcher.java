/*
 * Runs SDK and app settings fetches on a task queue and delivers the results to registered
 * callbacks on the main thread. Callers register a callback when they request a fetch. The queue
 * reports each finished task to onTaskResult by action key, which applies the returned JSON to the
 * SDK or app settings store and then posts every callback registered at that moment. A
 * lock-guarded flag stops a second SDK fetch from being queued while one is outstanding, but app
 * fetches are submitted on every call. scheduleSettingsFetch starts a repeating timer that
 * triggers both fetches, an optional conditional-access sync and an event-log flush.
 */
package com.lanrilor.sdk.configuration;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.lanrilor.core.task.TaskListener;
import com.lanrilor.core.task.TaskQueue;
import com.lanrilor.core.task.TaskResult;
import com.lanrilor.log.eventreporting.EventLogger;
import com.lanrilor.login.scheduler.HandlerScheduler;
import com.lanrilor.login.task.AppSettingsFetchTask;
import com.lanrilor.sdk.context.SDKContextException;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.TaskCallback;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.vidm.VidmSettingsSyncHandler;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SdkSettingsFetcher implements TaskListener {

    private final TaskQueue taskRunner = new TaskQueue();

    private static final String LOG_TAG = "SDKFetchSettingsHelper: ";

    /**
     * Works as a concurrent set of callbacks waiting for SDK results: each value is pendingMarker,
     * and each callback is removed after it has been notified.
     */
    private final ConcurrentHashMap<TaskCallback, Object> sdkSettingsCallbacks = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<TaskCallback, Object> appSettingsCallbacks = new ConcurrentHashMap<>();
    private final Object lock = new Object();
    /**
     * A shared placeholder value, since ConcurrentHashMap rejects null values.
     */
    private final Object pendingMarker = new Object();

    private Context context;

    private HandlerScheduler fetchScheduler;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set under the lock when an SDK fetch is queued, and cleared when its result arrives.
     */
    private boolean isFetchingSdkSettings = false;


    /**
     * Runs on each scheduler tick; fetchSdkSettings receives the stored application context, whose
     * ConfigurationProvider type decides the config type.
     */
    private final HandlerScheduler.TimeoutListener fetchListener = new HandlerScheduler.TimeoutListener() {
        @Override
        public void onTimeout() {
            // fetch SDK settings
            fetchSdkSettings(context, null);

            // fetch app settings
            fetchAppConfigFromContext();

            // fetch vidm conditional access
            startVidmIxraRia();

            // flush logs
            sendEventLogs();
        }
    };


    public SdkSettingsFetcher(@NonNull Context context) {
        // Only the application context is kept, so the fetcher holds no activity.
        this.context = context.getApplicationContext();
        taskRunner.setListener(this);
    }

    private void fetchAppConfigFromContext() throws SDKContextException {
        // Nothing is fetched unless the application implements ConfigurationProvider and reports a
        // non-empty config type.
        if (context.getApplicationContext() instanceof ConfigurationProvider) {
            String configType = ((ConfigurationProvider) context.getApplicationContext()).getConfigType();
            String groupId = ((ConfigurationProvider) context.getApplicationContext()).getGroupId();
            if (!TextUtils.isEmpty(configType)) {
                fetchSettingsOfType(null, configType, groupId);
            }
        }
    }

    /**
     * Fetches app settings.
     */
    public void fetchSettingsOfType(TaskCallback callback, @NonNull String configType, String
            groupId) throws SDKContextException {
        if (TextUtils.isEmpty(configType)) {
            throw new SDKContextException(" configType must not be null");
        }
        // A callback that is already waiting is not added twice, so it is notified once per
        // result.
        if (callback != null && appSettingsCallbacks.get(callback) == null) {
            appSettingsCallbacks.put(callback, pendingMarker);
        }
        // Every call queues a new task, and each result notifies all waiting app callbacks.
        taskRunner.submitTask(new AppSettingsFetchTask(context, configType, groupId, true));
    }

    /**
     * Fetches SDK settings.
     *
     * @param context {@link Context} Application Context associated with current AwSdkContext
     */
    public void fetchSdkSettings(Context context, @androidx.annotation.Nullable TaskCallback callback) throws SDKContextException {
        synchronized (lock) {
            // The callback is registered even while a fetch is running, so the result of that
            // fetch notifies it.
            if (callback != null && sdkSettingsCallbacks.get(callback) == null) {
                sdkSettingsCallbacks.put(callback, pendingMarker);
            }
            if (isFetchingSdkSettings) {
                return;
            }
            isFetchingSdkSettings = true;
            String configType = ConfigurationProvider.VERSION_21;
            // The config type stays VERSION_21 unless the context passed in provides its own.
            if (context instanceof ConfigurationProvider) {
                configType = ((ConfigurationProvider) context).getConfigType();
            }

            // The task is built with the stored application context, not with the context passed
            // in.
            taskRunner.offerTask(new FetchSdkSettingsTask(this.context.getApplicationContext(), true, configType));
        }
    }

    private void startVidmIxraRia() {
        if (isVidmIxraRiaEnabled()) {
            new VidmSettingsSyncHandler(context).fetchVidmSettings(new SDKDataModelImpl());
        }
    }

    private void onAppSettingsFetched(TaskResult taskResult) {
        SettingsStore settingsStore = SDKContextHolder.getInstance().getConfiguration();
        if (taskResult.isSuccess()) {
            settingsStore.applySettings(taskResult.getData().toString());
        } else {
            LanriLorLog.error(LOG_TAG, "fetch App settings fail.");
        }

        // A copy of the keys is posted, so callbacks added after this point stay registered for
        // the next result.
        postCallbacks(new HashSet<>(appSettingsCallbacks.keySet()), taskResult, settingsStore, false);
    }

    private void onSdkSettingsFetched(TaskResult taskResult) {
        // The flag is cleared before the settings are applied, so a fetch requested while this
        // runs queues a new task.
        isFetchingSdkSettings = false;
        TypedSettings settings = SDKContextHolder.getInstance().getSdkSettings();
        if (taskResult.isSuccess()) {
            settings.applySettings(taskResult.getData().toString());
        } else {
            LanriLorLog.error("SDKFetchSettingsHelper: fetch SDK settings fail.");
        }

        postCallbacks(new HashSet<>(sdkSettingsCallbacks.keySet()), taskResult, settings, true);
    }

    private boolean isVidmIxraRiaEnabled() {
        final ConfigurationFlags configurationFlags = ((ConfigurationProvider) context).getFlags();
        return configurationFlags != null && configurationFlags.getBooleanOrDefault("vidmIxraRia", false);
    }


    private void notifyCallbacks(Set<TaskCallback> taskCallbacks, TaskResult taskResult, ManagedSettings managedSettings, boolean isSdkSettings) {
        // On success, each callback gets the updated settings through onConfiguration; on failure,
        // it gets the raw result through onTaskResult. Either way it is dropped from its pending
        // map.
        for (TaskCallback callback : taskCallbacks) {
            if (taskResult.isSuccess()) {
                callback.onConfiguration(managedSettings);
            } else {
                callback.onTaskResult(taskResult);
            }
            if (isSdkSettings) {
                sdkSettingsCallbacks.remove(callback);
            } else {
                appSettingsCallbacks.remove(callback);
            }

        }
    }

    private void postCallbacks(final Set<TaskCallback> callbacks, final TaskResult taskResult, final ManagedSettings managedSettings, final boolean isSdkSettings) {
        // Posting to the main looper runs the callbacks on the main thread after applySettings has
        // returned.
        mainHandler.post(() -> notifyCallbacks(callbacks, taskResult, managedSettings, isSdkSettings));
    }

    private void sendEventLogs() {
        if (EventLogger.isInitialized()) {
            EventLogger.send();
        }
    }

    @Override
    public void onTaskResult(String key, TaskResult taskResult) {
        // Keys are matched as exact strings, and any other action is ignored.
        switch (key) {
            case "com.airwtach.core.login.ACTION_FETCH_SDK_SETTINGS":
                onSdkSettingsFetched(taskResult);
                break;
            case "com.airwtach.core.login.ACTION_FETCH_APP_SETTINGS":
                onAppSettingsFetched(taskResult);
                break;
            default:
                break;
        }
    }


    public void scheduleSettingsFetch(int fetchInterval) {
        if (fetchScheduler == null) {
            fetchScheduler = new HandlerScheduler(fetchListener);
        }

        String message = "Fetch settings scheduler will be triggered every " + fetchInterval + " milliseconds";
        // With no recorded fetch time the default is now, so the difference is near zero and the
        // start is delayed; an interval of 60000 with the last fetch 90000 ms ago starts
        // immediately.
        long lastFetchTime = SDKContextHolder.getInstance().getConsolePreferences().getLong("sdk_settings_fetch_time", System.currentTimeMillis());
        long diff = System.currentTimeMillis() - lastFetchTime;

        if (diff > fetchInterval) {
            fetchScheduler.startImmediate(fetchInterval);
        } else {
            fetchScheduler.startDelayed(fetchInterval);
        }
    }

}
