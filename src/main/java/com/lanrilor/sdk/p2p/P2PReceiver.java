/*
 * Moves data between apps over broadcast intents. A peer broadcasts a PULL or PUSH request naming
 * its own service component and a channel id. This receiver looks the channel up through the
 * application context and calls pushData on it, ordering the two service names by the action. The
 * static senders build such intents and send one copy to each package that P2PUtils lists.
 * Requests are ignored when the receiving app targets Android O or later, when the application
 * provides no channels, when the channel id is unknown, or when the request came from this app's
 * own service.
 */
package com.lanrilor.sdk.p2p;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;

import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.AppInfoUtils;

import java.util.LinkedHashSet;

/**
 * Listener to receive PULL/PUSH requests from peers
 */
@Deprecated
public class P2PReceiver extends BroadcastReceiver {
    public static final String ACTION_PULL_DATA = "com.lanrilor.p2p.intent.action.PULL_DATA";
    public static final String ACTION_PUSH_DATA = "com.lanrilor.p2p.intent.action.PUSH_DATA";

    private static final String SERVICE_EXTRA = "service";
    private static final String DATA_TYPE_EXTRA = "data_type";

    private void pushData(Context context,
                          P2PChannel channel,
                          ComponentName serviceName) {
        // Comparing with this app's own service stops the app from answering its own broadcast;
        // for a push the peer's service is passed first and this app's second, the reverse of
        // pullData.
        final ComponentName currentName = getServiceName(context);
        if (!currentName.equals(serviceName)) {
            channel.pushData(serviceName, currentName);
        }
    }

    @Deprecated
    static void sendPullBroadcast(@NonNull Context context,
                                          @NonNull String channelId,
                                          ComponentName serviceName) {
        // FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in apps that are in the stopped state get
        // the request too.
        Intent pullIntent = new Intent(ACTION_PULL_DATA)
                .putExtra(SERVICE_EXTRA, serviceName)
                .putExtra(DATA_TYPE_EXTRA, channelId)
                .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        pullIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        broadcastToPackages(context, pullIntent);
    }

    @Deprecated
    static void sendPushBroadcast(@NonNull Context context,
                                          @NonNull String channelId,
                                          ComponentName serviceName) {
        Intent pullIntent = new Intent(ACTION_PUSH_DATA)
                .putExtra(SERVICE_EXTRA, serviceName)
                .putExtra(DATA_TYPE_EXTRA, channelId)
                .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        pullIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        broadcastToPackages(context, pullIntent);
    }

    @Deprecated
    static void broadcastToPackages(@NonNull Context context, @NonNull Intent intent) {
        // The LinkedHashSet drops duplicate package names while keeping their order, so each
        // package gets exactly one broadcast; the same Intent is retargeted with setPackage before
        // each send.
        for (String pack : new LinkedHashSet<>(P2PUtils.getPullDataActions(context))) {
            intent.setPackage(pack);
            context.sendBroadcast(intent);
        }
    }

    @NonNull
    protected ComponentName getServiceName(Context context) {
        // Built from the application context, so the name carries this app's package and the
        // P2PService class; subclasses may override it.
        return new ComponentName(context.getApplicationContext(), P2PService.class);
    }

    protected void pullData(Context context,
                            P2PChannel channel,
                            ComponentName serviceName) {
        final ComponentName currentName = getServiceName(context);
        if (!currentName.equals(serviceName)) {
            channel.pushData(currentName, serviceName);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // On target API 26 (O) and above the receiver returns at once and handles no request.
        if (AppInfoUtils.getTargetSdkVersion(context.getApplicationContext()) >= Build.VERSION_CODES.O) {
            return;
        }

        Context appContext = context.getApplicationContext();
        String tag = intent.getAction() + " " + context.getPackageName();
        if (!(appContext instanceof ChannelProvider)) {
            LanriLorLog.warn("Channel", "P2P channel v1 disabled");
            return;
        }

        ChannelProvider channels = (ChannelProvider) appContext;
        String channelId = intent.getStringExtra(DATA_TYPE_EXTRA);
        P2PChannel channel = channels.getChannel(channelId);
        if (channel == null) {
            LanriLorLog.warn("Channel", "P2P channel for " + channelId + " unavailable");
            return;
        }

        ComponentName serviceName = intent.getParcelableExtra(SERVICE_EXTRA);
        String action = intent.getAction();
        String message = "P2P action=" + action
                + ", channel_id=" + channelId
                + ", service=" + serviceName;

        // Only the two P2P actions do anything; any other action ends here without a channel call.
        if (ACTION_PULL_DATA.equals(action)) {
            pullData(context, channel, serviceName);

        } else if (ACTION_PUSH_DATA.equals(action)) {
            pushData(context, channel, serviceName);
        }
    }
}
