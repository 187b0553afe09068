/*
 * Spreads a wipe request between peer apps. The local bundle always asks to clear all, with the
 * current reason code, and any bundle merged from another package clears this app's data. Callers
 * set the reason with setClearReason; triggerPush then finds the channel registered under host
 * plus suffix and pushes it. Because shouldAcceptMerge and saveMergedData both return true, each
 * wipe received is also relayed to the other protocol source.
 */
package com.lanrilor.sdk.p2p;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.lanrilor.sdk.LanriLorSDKServiceIntentHelper;
import com.lanrilor.sdk.shareddevice.ClearReasonCode;

import java.util.concurrent.TimeUnit;

/**
 * Enables Enterprise Wipe Notification
 */
public class EnterpriseWipeChannel extends AbstractP2PChannel {

    private static final String CHANNEL_ID_SUFFIX = "EnterpriseWipeChannel";
    public static final String NAME = CHANNEL_ID_SUFFIX;
    private final String CLEAR_TYPE_KEY = "Clear Type";
    private final String CLEAR_ALL_VALUE = "Clear All";
    private final String CLEAR_REASON_KEY = "Clear reason";

    private ClearReasonCode clearReason;

    public EnterpriseWipeChannel(Context context) {
        super(context, Looper.getMainLooper());
        // Until setClearReason is called, pushed bundles carry the UNKNOWN code.
        clearReason = ClearReasonCode.UNKNOWN;
    }

    public static final String getChannelId(Context context) {
        // Unlike CopyPasteChannel, the raw stored host is used without normalising, so peers must
        // store the identical host string to share this id.
        return getSharedPrefs(context).getString("host", "") + CHANNEL_ID_SUFFIX;
    }

    public static void triggerPush(Context context){
        // Does nothing unless the context is a ChannelProvider that holds a channel registered
        // under this exact id.
        if(context instanceof ChannelProvider){
            ChannelProvider provider = (ChannelProvider) context;
            P2PChannel channel = provider.getChannel(EnterpriseWipeChannel.getChannelId(context));
            if(channel != null){
                channel.pushLocalData();
            }
        }
    }

    @Override
    protected boolean shouldAcceptMerge(Bundle otherData, Bundle localSourceData) {
        return true;
    }

    @Override
    protected void onMergedData(Bundle data) {
        // Example: a bundle with reason 3 clears with ClearReasonCode.fromCode(3). A missing
        // reason reads as -1, and that, zero or any negative value falls back to the
        // account-and-service deletion reason.
        if (data.size() > 0 && data.getInt(CLEAR_REASON_KEY, -1) > 0) {
            LanriLorSDKServiceIntentHelper serviceIntentHelper = new LanriLorSDKServiceIntentHelper(context);
            serviceIntentHelper.clearAppData(ClearReasonCode.fromCode(data.getInt(CLEAR_REASON_KEY)));
        } else {
            LanriLorSDKServiceIntentHelper serviceIntentHelper = new LanriLorSDKServiceIntentHelper(context);
            serviceIntentHelper.clearAppData(ClearReasonCode.USER_DELETE_ACCOUNT_AND_SERVICE);
        }

    }

    public void setClearReason(ClearReasonCode reason) {
        clearReason = reason;
    }

    @Override
    public String getId() {
        return getChannelId(context.getApplicationContext());
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Bundle fetchLocalData(int timeout, TimeUnit unit) throws InterruptedException {
        final Bundle b = new Bundle(1);
        b.putString(CLEAR_TYPE_KEY, CLEAR_ALL_VALUE);
        b.putInt(CLEAR_REASON_KEY, clearReason.getCode());
        return b;
    }

    @Override
    public boolean saveMergedData(Bundle otherData) {
        //No need to persist any data
        return true;
    }

    @Override
    public boolean requiresSdkInit() {
        return false;
    }
}
