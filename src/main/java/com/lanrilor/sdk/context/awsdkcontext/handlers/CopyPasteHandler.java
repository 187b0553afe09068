/*
 * Starts a background fetch of the copy-paste channel's P2P details and continues the chain at
 * once without waiting for it. The fetch's result and its errors, whether passed to the callback
 * or thrown, are discarded, so this step's outcome does not change the chain's path.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import app.queue.NetworkTaskQueue;

import android.content.Context;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.p2p.CopyPasteChannel;

public class CopyPasteHandler extends SDKBaseHandler {
    private static final String TAG = "Copy Paste Handler";
    private SDKDataModel model;
    private Context context;

    public CopyPasteHandler(final Context context) {
        this.context = context;
    }

    /**
     * Runs on the network queue thread, so the channel ID is read from the stored context at that
     * time rather than when handle was called.
     */
    private void fetchCopyPastePolicy() {
        try {
            new SdkContextOperations().fetchP2pDetails(1, context, new SdkContextOperations.ResultCallback() {
                @Override
                public void onError(LanriLorSDKException e) {

                }

                @Override
                public void onResult(int requestId, Object result) {
                }
            }, CopyPasteChannel.getChannelId(context));
        } catch (LanriLorSDKException ignored) {

        }
    }

    @Override
    public void handle(SDKDataModel model) {
        logStart(model);
        this.model = model;
        // Runs the fetch on the network task queue and continues right away, without waiting for the
        // fetch.
        NetworkTaskQueue.submit(() -> fetchCopyPastePolicy());
        proceed(model);
    }
}
