package com.lanrilor.sdk.p2p;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;

import java.util.concurrent.TimeUnit;

import org.koin.java.KoinJavaComponent;

/**
 * A {@link P2PChannel} implementation that enables session Token sharing among SDK apps.
 * <p>
 * 1. pull token when {@link #getData(int, TimeUnit, int)} or {@link #syncAll()} is called
 * 2. respond with current sync token as returned by {@link #fetchLocalData(int, TimeUnit)}
 * 3. save a newer sync token received from a peer
 */
public class HmacP2PChannel extends AbstractP2PChannel {
    private static String cachedHost = "";
    /**
     * The bundle key for the HMAC session token bytes.
     */
    public static final String MASTER_TOKEN_BYTES_KEY = "masterHmacTokenBytes";
    public static final String NAME = "HmacP2PChannel";

    private final SDKDataModel sdkDataModel = KoinJavaComponent.get(SDKDataModel.class);

    public HmacP2PChannel(Context context) {
        super(context, Looper.getMainLooper());
    }


    /**
     * Also stores the host in a static field as a side effect. The channel id is the host itself.
     */
    public static final String readHost(Context context) {
        return cachedHost = getSharedPrefs(context).getString("host", "");
    }

    @Override
    protected boolean shouldAcceptMerge(Bundle otherData, Bundle localSourceData) {
        return true;
    }

    @Override
    public String getId() {
        return readHost(context.getApplicationContext());
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Bundle fetchLocalData(int timeout, TimeUnit unit) throws InterruptedException {
        // Returns null while the SDK state is IDLE, so nothing is shared before the SDK is set up.
        if (SDKContextHolder.getInstance().getState() == SDKContext.State.IDLE) {
            return null;
        }
        final Bundle data = new Bundle();
        final byte[] hmacBytes = sdkDataModel.getMasterHmac();
        // The string form is kept for peers that read only "masterHmacToken"; saveMergedData
        // prefers the byte array.
        data.putString("masterHmacToken", new String(hmacBytes));
        data.putByteArray(MASTER_TOKEN_BYTES_KEY, hmacBytes);
        data.putLong("hmacTokenTimeStamp", sdkDataModel.getMasterHmacTimestamp());
        return data;
    }

    /**
     *
     * @param otherData the P2P bundle containing the hmac session key
     * @return {@code true} if the hmac session token was persisted, {@code false} if the local
     * token is newer or no token could be read from the bundle
     */
    @Override
    public boolean saveMergedData(Bundle otherData) {
        final long localKeyTimeStamp = sdkDataModel.getMasterHmacTimestamp();
        // A peer without a timestamp reads as 0, so it loses to any positive local timestamp.
        // Equal timestamps are still merged.
        final long remoteKeyTimeStamp= otherData.getLong("hmacTokenTimeStamp", 0);

        // Returning false also stops the relay push.
        if(localKeyTimeStamp > remoteKeyTimeStamp) {
            //skip merging if local key is newer
            return false;
        }

        if (otherData.containsKey(MASTER_TOKEN_BYTES_KEY)) {
            sdkDataModel.setMasterHmac(otherData.getByteArray(MASTER_TOKEN_BYTES_KEY), remoteKeyTimeStamp);
            return true;
        } else {
            final String masterToken = otherData.getString("masterHmacToken", "");
            if (!TextUtils.isEmpty(masterToken)) {
                // The string is encoded with the platform default charset. It is used only when
                // the peer did not send the byte array.
                sdkDataModel.setMasterHmac(masterToken.getBytes(), remoteKeyTimeStamp);
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean requiresSdkInit() {
        return true;
    }
}
