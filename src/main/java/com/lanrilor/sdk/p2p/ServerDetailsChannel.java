package com.lanrilor.sdk.p2p;

import org.koin.java.KoinJavaComponent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Channel which shares the server details (host, group id, email, device uid and user)
 * with other applications and applies the details received from them.
 */
public class ServerDetailsChannel extends AbstractP2PChannel {

    public static final String DISPLAY_NAME = "ServerDetailsP2PChannel";

    private static final String CHANNEL_NAME = DISPLAY_NAME;
    private static final String CHANNEL_ID = "server_details_p2p_channel";

    private Context channelContext;

    /**
     * In memory cache of server details that we have fetched from other providers
     */
    private Map<String, ServerDetails> channelsByHost = new HashMap<>();

    private SDKDataModel dataModel = KoinJavaComponent.get(SDKDataModel.class);

    public static final String getChannelId() {
        return CHANNEL_ID;
    }

    public ServerDetailsChannel(Context context) {
        super(context, Looper.getMainLooper());
        this.channelContext = context;

    }

    private SharedPreferences getPreferences() {
        return AbstractP2PChannel.getSharedPrefs(channelContext.getApplicationContext());
    }

    private void applyDetails(ServerDetails serverDetails) {
        dataModel.setServerUrl(serverDetails.host);
        dataModel.setGroupId(serverDetails.groupId);
        dataModel.setEmail(serverDetails.email);
        dataModel.setUsername(serverDetails.username);
        LanriLorDevice.saveDeviceUid(channelContext, serverDetails.deviceUid);
        dataModel.setServerSource(SDKDataModel.ServerSource.CHANNEL);
        dataModel.setUserId(serverDetails.userId);
    }

    /**
     * always allow the merge.
     *
     * @param localData the local data that we have from the channel
     * @param newData   the new data which we've obtained from another client
     * @return always true
     */
    @Override
    protected boolean shouldAcceptMerge(Bundle localData, Bundle newData) {
        return true;
    }

    /**
     * @return a copy of the server details received from other providers
     */
    public List<ServerDetails> getServerDetails() {
        return !channelsByHost.isEmpty() ? new ArrayList<>(channelsByHost.values()) : Collections.<ServerDetails> emptyList();
    }

    @Override
    public String getId() {
        return getChannelId();
    }

    @Override
    public String getName() {
        return CHANNEL_NAME;
    }

    @Override
    public Bundle fetchLocalData(int task, TimeUnit timeUnit) {
        String hostName = getPreferences().getString("host", "");
        if (TextUtils.isEmpty(hostName) || TextUtils.isEmpty(LanriLorDevice.getSavedDeviceUid(channelContext))) {
            return null;
        }

        Bundle bundle = new Bundle();
        bundle.putString("host", hostName);
        bundle.putString("groupId", getPreferences().getString("groupId", ""));
        bundle.putString("email", getPreferences().getString("email", ""));
        bundle.putString("device_uid", LanriLorDevice.getAwDeviceUid(channelContext));
        bundle.putString("username", getPreferences().getString("username", ""));
        bundle.putLong("userId", getPreferences().getLong("userId", 0));
        return bundle;
    }

    @Override
    public boolean saveMergedData(final Bundle bundle) {
        final ServerDetails serverDetails = new ServerDetails(
                bundle.getString("host"),
                bundle.getString("groupId"),
                bundle.getString("email"),
                bundle.getString("device_uid"),
                bundle.getString("username"),
                bundle.getLong("userId")
        );
        //In case provide app has one setting missing.
        if (TextUtils.isEmpty(serverDetails.host) || TextUtils.isEmpty(serverDetails.groupId) ||
                TextUtils.isEmpty(serverDetails.deviceUid)) {
            return false;
        }
        channelsByHost.put(serverDetails.host, serverDetails);
        applyDetails(serverDetails);

        return true;
    }

    @Override
    public boolean requiresSdkInit() {
        return false;
    }

    @Override
    public void syncAll() {
        channelsByHost.clear();
        super.syncAll();
    }

    /**
     * A simple class to hold the server details received from another client.
     */
    public static class ServerDetails {
        public String host;
        public String groupId;
        public String email;
        public String deviceUid;
        public String username;
        public long userId;

        public ServerDetails(String host, String groupId, String mail, String deviceUid, String username, long userId) {
            this.host = host;
            this.groupId = groupId;
            this.email = mail;
            this.deviceUid = deviceUid;
            this.username = username;
            this.userId = userId;
        }

        /**
         * @return true if host, group id and device uid are all set
         */
        public boolean isComplete() {
            return !TextUtils.isEmpty(host) && !TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(deviceUid);
        }
    }
}
