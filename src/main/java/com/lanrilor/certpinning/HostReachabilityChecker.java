/*
 * Reports certificate-pinning reachability for two hosts: the auto-discovery registry host and the
 * device-services host stored in console preferences. observeStatus starts a network reachability
 * check whose callback writes into a shared AtomicReference, then queues a task that reads that
 * reference in buildStatuses. When the network status allows probing, each host is contacted once
 * with a message sent while strict pinning mode is on. The response status code then decides each
 * host's reported reachability. The result is a two-element list, auto-discovery first and device
 * services second.
 */
package com.lanrilor.certpinning;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.lanrilor.certpinning.service.ADPinnedPublicKeyMessage;
import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.net.BaseMessage;
import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.MDMStatusV2Message;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.queue.TaskFuture;
import app.queue.TaskQueueManager;

import org.koin.java.KoinJavaComponent;

class HostReachabilityChecker {

    private final NetworkReachability reachability;

    /**
     * Holds the application context weakly; checkDeviceServices reads it to build the request
     * header.
     */
    private final WeakReference<Context> contextRef;

    HostReachabilityChecker(@NonNull Context context) {
        // Stores the application context rather than the caller's context, so an Activity passed
        // in is not the object retained.
        contextRef = new WeakReference<>(context.getApplicationContext());
        reachability = KoinJavaComponent.get(NetworkReachability.class);
    }

    /**
     * Probes the auto-discovery host taken from the pinning config. Status codes 555 and 557 map
     * to UNREACHABLE; otherwise the message's own body check decides between REACHABLE_VALID and
     * REACHABLE_INVALID.
     */
    private SSLPinningStatus.Reachability checkAutoDiscovery() {
        final String AutoDiscoveryHost = SDKContextHolder.getInstance().getPinningConfig().getCurrentHost();
        // auto discovery check
        ADPinnedPublicKeyMessage adPinnedPublicKeyMessage = new ADPinnedPublicKeyMessage(AutoDiscoveryHost);

        try {
            // Strict mode is switched on only while the request is sent and is reset in finally,
            // so a thrown exception cannot leave it enabled for other requests.
            PinningState.setStrictModeActive(true);

            adPinnedPublicKeyMessage.send();

            int statusCode = adPinnedPublicKeyMessage.getResponseStatusCode();
            if (statusCode == 555 || statusCode == 557) {
                return SSLPinningStatus.Reachability.UNREACHABLE;
            } else if (adPinnedPublicKeyMessage.isResponseValid()) {
                return SSLPinningStatus.Reachability.REACHABLE_VALID;
            } else {
                return SSLPinningStatus.Reachability.REACHABLE_INVALID;
            }
        } catch (MalformedURLException e) {
            // A malformed URL is rethrown unchecked, so it propagates out of the task queued in
            // observeStatus.
            throw new IllegalArgumentException("malformed url", e);
        } finally {
            PinningState.setStrictModeActive(false);
        }
    }

    /**
     * Probes the device-services host with an HMAC-signed status request. A 200 becomes
     * REACHABLE_VALID when pinning is enabled and REACHABLE_NA when it is not; 559 becomes
     * REACHABLE_INVALID; every other code is UNREACHABLE.
     */
    private SSLPinningStatus.Reachability checkDeviceServices
            (String host) {

        SDKContext sdkContext = SDKContextHolder.getInstance();
        byte[] sessionKey = KoinJavaComponent.get(SDKDataModel.class).getHmacToken();
        Context context = contextRef.get();
        String deviceUuid = LanriLorDevice.getAwDeviceUid(context);
        HMACHeader header = new HMACHeader.Builder()
                .withData(sessionKey)
                .withPackageName(context.getPackageName())
                .withDeviceUid(deviceUuid)
                .build();
        BaseMessage deviceServicesPinningMessage = new MDMStatusV2Message("", deviceUuid, host, header);

        try {
            PinningState.setStrictModeActive(true);

            deviceServicesPinningMessage.send();

            boolean isPinningEnabled = sdkContext.getPinningConfig().isEnabled();
            int statusCode = deviceServicesPinningMessage.getResponseStatusCode();
            if (statusCode == 200) {
                if (isPinningEnabled) {
                    return SSLPinningStatus.Reachability.REACHABLE_VALID;
                } else {
                    return SSLPinningStatus.Reachability.REACHABLE_NA;
                }
            } else if (statusCode == 559) {
                return SSLPinningStatus.Reachability.REACHABLE_INVALID;
            } else {
                return SSLPinningStatus.Reachability.UNREACHABLE;
            }
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url", e);
        } finally {
            PinningState.setStrictModeActive(false);
        }
    }



    /**
     * Returns only the host part of the registry URL, dropping scheme, path and query, and uses it
     * as the reported auto-discovery host name.
     */
    private String getAutoDiscoveryHost() {

        Uri hes = Uri.parse(ADPinnedPublicKeyMessage.HOST_REGISTRY_URL);

        return hes.getHost();
    }


    private String getStoredHost() {

        // Falls back to an empty string when no host has been saved, so the device-services status
        // can carry an empty host name.
        return SDKContextHolder.getInstance().getConsolePreferences().getString("host", "");

    }


    /**
     * Decides whether to probe from the network status held in the reference at the moment this
     * task runs.
     */
    private List<SSLPinningStatus> buildStatuses(AtomicReference<NetworkReachability.Status> reachabilityStatusRef) throws Exception {
        String deviceServicesHost = getStoredHost();
        String autoDiscoveryHost = getAutoDiscoveryHost();

        SSLPinningStatus.Reachability autoDiscoveryStatus, deviceServicesStatus;

        switch (reachabilityStatusRef.get()) {

            case REACHABLE_VIA_CARRIER_DATA_NETWORK:
            case REACHABLE_VIA_LOCAL_AREA_NETWORK:
            // A connected-but-unreachable network still gets both real probes; only UNREACHABLE or
            // an unlisted status skips them.
            case CONNECTED_UNREACHABLE:
                // check pinning status for each host
                autoDiscoveryStatus = checkAutoDiscovery();
                deviceServicesStatus = checkDeviceServices(deviceServicesHost);
                break;
            case UNREACHABLE:
                // both hosts are unreachable
            default:
                // Both hosts are reported UNREACHABLE without any request being sent.
                autoDiscoveryStatus = deviceServicesStatus = SSLPinningStatus.Reachability.UNREACHABLE;
                break;
        }

        List<SSLPinningStatus> statuses = new ArrayList<>(2);
        statuses.add(new SSLPinningStatus(autoDiscoveryHost, SSLPinningStatus.HostType.AUTO_DISCOVERY, autoDiscoveryStatus));

        SSLPinningStatus deviceServicesHostPinningStatus = new SSLPinningStatus(deviceServicesHost, SSLPinningStatus.HostType.DEVICE_SERVICES, deviceServicesStatus);
        statuses.add(deviceServicesHostPinningStatus);

        return statuses;

    }

    /**
     * Synchronized, so concurrent callers register their reachability callback and submit their
     * task one at a time.
     */
    @NonNull
    synchronized TaskFuture<List<SSLPinningStatus>> observeStatus
            (@NonNull String task) {

        // Starts at UNREACHABLE, so if the callback has not stored a status by the time the queued
        // task runs, buildStatuses reports both hosts as unreachable without probing.
        AtomicReference<NetworkReachability.Status> reachabilityStatusRef = new AtomicReference<>(NetworkReachability.Status.UNREACHABLE);
        reachability.checkReachabilityWithCallback(task, reachabilityStatusRef::set);

        // The task and the callback share the same task name; the returned future completes with
        // the list from buildStatuses or with its exception.
        return TaskQueueManager.getInstance().submitCallable(task, () -> {

            return buildStatuses(reachabilityStatusRef);
        });

    }
}
