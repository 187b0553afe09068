/*
 * Shares the last copied text with peer apps through the console preferences and keeps an
 * in-memory copy that fetchLocalData serves. Its id is built from the stored host and groupId, so
 * only apps with the same host and group share a channel id. saveMergedData stores new non-empty
 * text and returns true, so mergeData relays it to the other protocol source.
 */
package com.lanrilor.sdk.p2p;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.lanrilor.sdk.context.SDKContextHolder;

import java.util.concurrent.TimeUnit;

/**
 * Enables Cross App Copy Paste among SDK apps
 */
public class CopyPasteChannel extends AbstractP2PChannel {

    private static final String ID_SUFFIX = "copy_paste_channel";
    public static final String NAME = "CopyPasteChannel";
    private String cachedText = "";

    public CopyPasteChannel(Context context) {
        super(context, Looper.getMainLooper());
    }

    private SharedPreferences getPrefs(){
        // onAppStart is called with this channel's application context before each preference read
        // or write.
        SDKContextHolder.getInstance().onAppStart(context);
        return SDKContextHolder.getInstance().getConsolePreferences();
    }

    @Override
    protected boolean shouldAcceptMerge(Bundle otherData, Bundle localSourceData) {
        return true;
    }

    @Override
    public String getId() {
        return getChannelId(context);
    }

    @Override
    public String getName() {
        return NAME;
    }

    public static final String getChannelId(Context context) {
        String host = getSharedPrefs(context).getString("host", "").toLowerCase();
        if (!host.startsWith("http") && !host.startsWith("https")) {
            host = "https://" + host;
        }

        String serverHost = TextUtils.isEmpty(host) ? "" : Uri.parse(host).getHost();

        return serverHost +
                AbstractP2PChannel.getSharedPrefs(context).getString("groupId", "") + ID_SUFFIX;
    }

    @Override
    public boolean requiresSdkInit() {
        return true;
    }

    @Override
    public Bundle fetchLocalData(int timeout, TimeUnit unit) {
        final Bundle b = new Bundle();
        //Cache text in memory and fetch from there
        if(TextUtils.isEmpty(cachedText)) {
            cachedText = getPrefs().getString("copy_paste_data", "");
        }

        b.putString("copy_paste_data", cachedText);
        return b;
    }

    @Override
    public boolean saveMergedData(Bundle otherData) {
        String newText = otherData.getString("copy_paste_data", "");
        // Empty text, or text equal to what is stored, returns false, so mergeData does not push
        // it onward.
        if(TextUtils.isEmpty(newText) || newText.equals(getPrefs().getString("copy_paste_data", ""))) {
            return false;
        } else {
            getPrefs().edit().putString("copy_paste_data", newText).apply();
            cachedText = newText;
            return true;
        }
    }
}
