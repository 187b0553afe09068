/*
 * Refreshes the certificate pins for the console host during the init chain. When the model has a
 * server URL, and either pinning is not yet recorded or the AD pins refresh is due, handle sets
 * the pinning store state, asks the dispatcher for the initial pins, and then queues a background
 * step that registers the CDD payload host and checks its AD pinning. onResult stamps the refresh
 * time only for a Boolean.TRUE result and proceeds in either case. onError proceeds on no network,
 * or on a pinning failure while strict pinning is off; any other error goes to the outer callback.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import app.queue.BackgroundTaskQueue;

import org.koin.java.KoinJavaComponent;

import android.content.Context;
import android.text.TextUtils;

import com.lanrilor.certpinning.PinningState;
import com.lanrilor.certpinning.PinningStore;
import com.lanrilor.certpinning.hostpinning.CertPinRepository;
import com.lanrilor.certpinning.service.SslPinningTrustService;
import com.lanrilor.core.security.cdd.DeviceCompromiseManager;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.context.awsdkcontext.login.ManagedAppChainHost;
import com.lanrilor.storage.entity.HostRecord;
import com.lanrilor.storage.entity.PinSource;
import com.lanrilor.storage.entity.PinVersion;
import com.lanrilor.util.LanriLorLog;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

public class ConsoleCertPinHandler extends SDKBaseHandler implements SdkContextOperations.ResultCallback {

    private static final String TAG = "ConsoleCertPinningHandler";
    private ManagedAppChainHost contextRef;
    /**
     * Key under which the model keeps the time of the last successful console pin refresh; handle
     * checks it and onResult stamps it.
     */
    private static final String AD_PINS_TAG = "_ad_pins";
    private SDKDataModel model;
    private SdkContextOperations.ResultCallback callback;

    public ConsoleCertPinHandler(ManagedAppChainHost contextRef, SdkContextOperations.ResultCallback callback){
        this.contextRef =  contextRef;
        this.callback = callback;
    }

    /**
     * Resolves the repository and trust service through Koin, parses the CDD payload URL and hands
     * the host work to the background queue. A malformed URL is only logged, so the chain's
     * progress does not depend on it.
     */
    private void fetchCddPins() {
        CertPinRepository pinRepository = KoinJavaComponent.get(CertPinRepository.class);
        SslPinningTrustService pinningTrustService = KoinJavaComponent.get(SslPinningTrustService.class);
        try {
            final URI uri = new URI(DeviceCompromiseManager.INSTANCE.getConfig().getPayloadUrl());
            // Runs on the background task queue. A host record for the CDD host is
            // inserted only when none exists, and AD pinning is then checked for that host.
            BackgroundTaskQueue.submit(() -> {
                HostRecord hostRecord = pinRepository.findByHostname(uri.getHost());
                if (hostRecord == null) {
                    pinRepository.insertCertPin(new HostRecord(uri.getHost(), PinSource.AUTODISCOVERY, PinVersion.V2));
                }
                pinningTrustService.checkAdPinning(uri.getHost());
            });
        } catch (URISyntaxException e) {
            LanriLorLog.warn(TAG, "fetchCDDPins: CDD Invalid URL", e);
        }
    }


    @Override
    public void onError(LanriLorSDKException e) {
        Context context = KoinJavaComponent.get(Context.class);
        // No network, or a pinning failure while strict pinning is disabled, lets initialisation
        // continue without fresh pins. Every other error ends here at the outer callback.
        if(e.getStatusCode() == SDKStatusCode.SDK_CONTEXT_NO_NETWORK
                || (e.getStatusCode() == SDKStatusCode.SDK_CERT_PINNING_FAILED && !PinningState.isStrictEnabled(context))){
            proceed(model);
        } else {
            LanriLorLog.error(TAG, "exception while trying to cert pin console host ", e);
            callback.onError(e);
        }
    }

    @Override
    public void handle(SDKDataModel model) {
        this.model = model;
        logStart(model);
        if(TextUtils.isEmpty(model.getServerUrl())) {
            proceed(model);
        } else {
            long refreshInterval = PinningState.getRefreshInterval();
            PinningStore pinningStore = SDKContextHolder.getInstance().getPinningConfig();
            // Example: with pins already stored and the tag stamped less than refreshInterval
            // milliseconds ago, both tests are false and the handler just proceeds.
            if (!pinningStore.isCertPinned() || model.isRefreshDue(AD_PINS_TAG, refreshInterval, TimeUnit.MILLISECONDS)) {
                try {
                    // Set before the fetch starts; if the dispatcher throws, onError decides
                    // whether to proceed.
                    pinningStore.setState(true);
                    dispatcher.fetchInitialPins(0, contextRef.getContext(), model.getServerUrl(), this);
                    // Reached only when fetchInitialPins did not throw, so the CDD host is not
                    // handled on that error path.
                    fetchCddPins();
                } catch (LanriLorSDKException e) {
                    onError(e);
                }
            } else {
                proceed(model);
            }
        }
    }

    @Override
    public void onResult(int requestId, Object result) {
        // Only a Boolean.TRUE result records the refresh. For any other result the stamp stays
        // old, so the next run is still due.
        if(result == Boolean.TRUE) {
            model.setRefreshTimeStamp(AD_PINS_TAG);
        }
        proceed(model);
    }
}
