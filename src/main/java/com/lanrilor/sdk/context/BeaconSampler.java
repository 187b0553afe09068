/*
 * Periodically sends a beacon built from the SDK's stored state. Each scheduler timeout submits
 * loadConfiguration to a background queue. That step rebuilds the payload builder and callbacks,
 * from the application context when it implements BeaconFactory or from defaults otherwise, and
 * rereads the user agent and secure channel. The queue listener then calls BeaconSender with those
 * fields. The lazily created scheduler is shared by scheduleSampling and stopSampling. The
 * constructor reads the console preferences through SDKContextHolder, so the SDK context must
 * already be usable.
 */
package com.lanrilor.sdk.context;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanrilor.bizlib.beacon.BeaconFactory;
import com.lanrilor.bizlib.beacon.BeaconPayloadBuilder;
import com.lanrilor.bizlib.beacon.BeaconSender;
import com.lanrilor.bizlib.beacon.ExtrasBeaconPayloadBuilder;
import com.lanrilor.bizlib.beacon.BeaconSdkCallbacks;
import com.lanrilor.login.scheduler.HandlerScheduler;
import com.lanrilor.net.securechannel.SecureChannel;
import com.lanrilor.util.SecureChannelConfig;

import java.util.HashMap;
import java.util.Map;

import app.base.beacon.api.BeaconCallbacks;
import app.queue.BackgroundTaskQueue;
import app.queue.TaskCallback;

/**
 * Sends beacons at a scheduled interval.
 * This class does not initialize the SDK, so it is to be used after the SDK is initialized.
 */
public class BeaconSampler {
    private static final String TAG = "SDKBeaconSampler";
    private Context appContext;
    private BeaconPayloadBuilder beaconSender;
    private SharedPreferences prefs;
    private HandlerScheduler scheduler;
    private BeaconCallbacks beaconConfig;
    private SecureChannel secureChannel;
    /**
     * Fields loaded by one tick stay in place for later ticks, because each tick overwrites them
     * before sending.
     */
    private final HandlerScheduler.TimeoutListener samplerCallback = new HandlerScheduler.TimeoutListener() {
        private String userAgent;

        @Override
        public void onTimeout() {
            // loadConfiguration runs off the calling thread, and the send happens only in the
            // completion listener, after the fields have been refreshed.
            BackgroundTaskQueue.submit(this::loadConfiguration)
                    .addListener(new TaskCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            BeaconSender.send(appContext, userAgent, beaconConfig, beaconSender, secureChannel);
                        }

                        @Override
                        public void onFailure(Exception e) {
                            // If loading failed after beaconSender was assigned, or an earlier
                            // tick left one behind, a beacon is still sent, but over a fresh
                            // SecureChannel. If no builder exists, nothing is sent.
                            if (null != beaconSender) {
                                BeaconSender.send(appContext, userAgent, beaconConfig, beaconSender, new SecureChannel());
                            }
                        }
                    });
        }

        private void loadConfiguration() {
            // The check runs against the application context stored by the constructor, so only an
            // Application subclass implementing BeaconFactory can supply its own builder and
            // callbacks.
            if (appContext instanceof BeaconFactory) {
                beaconSender = ((BeaconFactory) appContext).createBeacon(getBeaconParams());
                beaconConfig = ((BeaconFactory) appContext).getBeaconCallbacks();
            } else {
                beaconSender = new ExtrasBeaconPayloadBuilder(appContext, getBeaconParams());
                beaconConfig = new BeaconSdkCallbacks();
            }
            userAgent = getUserAgent();
            secureChannel = new SecureChannelConfig().getSecureChannel(appContext);
        }
    };

    /**
     * @param context the application context to schedule the sampling task in
     */
    public BeaconSampler(@NonNull Context context) {
        // The application context is kept instead of the caller's context, so the sampler does not
        // hold on to an Activity across scheduled ticks.
        appContext = context.getApplicationContext();
        prefs = SDKContextHolder.getInstance().getConsolePreferences();
    }

    /**
     * Synchronized so that concurrent schedule and stop calls create and share a single scheduler
     * instance.
     */
    private synchronized HandlerScheduler getScheduler() {
        if (scheduler == null) {
            scheduler = new HandlerScheduler(samplerCallback);
        }
        return scheduler;
    }

    @Nullable
    private Map<String, String> getBeaconParams() {
        String c2dmToken = prefs.getString("C2dmToken", null);
        Map<String, String> params = new HashMap<>(1);
        // An empty stored token is treated like a missing one. For example, a stored "abc" yields
        // a one-entry map, while "" or no entry yields null.
        if (!TextUtils.isEmpty(c2dmToken)) {
            params.put("C2dmToken", c2dmToken);
        }
        return params.size() > 0 ? params : null;
    }

    private String getUserAgent() {
        // Read from the console preferences on every tick, so a changed value takes effect on the
        // next beacon. An unset key gives "".
        return SDKContextHolder.getInstance().getConsolePreferences().getString("userAgent", "");
    }

    public void stopSampling() {
        getScheduler().stop();
    }

    public void scheduleSampling(int timeInMilliseconds) {
        String log = "Beacon sampler will be triggered every " + timeInMilliseconds + " milliseconds";
        // Goes through getScheduler, so a later stopSampling acts on this same scheduler.
        getScheduler().startImmediate(timeInMilliseconds);
    }
}
