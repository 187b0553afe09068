/*
 * Carries the v1 data exchange between peer apps as an IntentService, whose requests run one at a
 * time on a worker thread. A pull takes two hops. pushData starts ACTION_PUSH_DATA on a peer,
 * passing this app's reply component. The peer's onPushData fetches its local bundle, and
 * mergeData sends it back as ACTION_MERGE_DATA, which onMergeData hands to the channel's mergeData
 * with SOURCE_V1. Senders and onHandleIntent look up the channel by id and refuse untrusted
 * packages, and pushData and onHandleIntent do nothing for apps targeting API 26 or later.
 */
package com.lanrilor.sdk.p2p;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;

import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.AppInfoUtils;

import java.util.concurrent.TimeUnit;

/**
 * This service takes in requests by other {@link P2PChannel P2PChannels} to pull and push data
 */

@Deprecated
public class P2PService extends IntentService {
    public static final String ACTION_PUSH_DATA = "com.lanrilor.p2p.intent.action.PUSH_DATA";
    public static final String ACTION_MERGE_DATA = "com.lanrilor.p2p.intent.action.MERGE_DATA";
    public static final String ACTION_NOTIFY_MERGE_RECEIPT = "com.lanrilor.p2p.intent.action.NOTIFY_MERGE_RECEIPT";
    /**
     * The handlers read these extras with the literal keys data and service, so these values must
     * stay in step with them.
     */
    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_SERVICE = "service";
    public static final String EXTRA_CHANNEL_ID = "channel_id";

    public P2PService() {
        super("P2PService");
    }

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    protected P2PService(String name) {
        super(name);
    }

    /**
     * Sends a bundle to dest's service as ACTION_MERGE_DATA, naming this app's channel service as
     * the sender. Nothing is sent when the channel id is unregistered or dest's package is not
     * trusted.
     */
    static void mergeData(Context context, ComponentName dest,
                          String identifier, Bundle data) {

        final P2PChannel localChannel = P2PUtils.findChannel(context, identifier);
        if (localChannel == null) {
            LanriLorLog.error("Channel", "p2p channel " + identifier + " not registered");
            return;
        }

        if (!localChannel.isPackageTrusted(context, dest.getPackageName())) {
            LanriLorLog.error("Channel", "access to " + dest.getPackageName() + " is not permitted");
            return;
        }

        final ComponentName localSvc = localChannel.getServiceComponent(context);

        // the "rs1" hint is only passed to another package when "ep1_mk" is set
        if (!localSvc.getPackageName().equals(dest.getPackageName())) {
            // Example: a bundle with rs1 set and no ep1_mk, going to another package, is sent with
            // rs1 emptied; the caller's bundle itself is modified. The same bundle sent within
            // this package keeps rs1 as is.
            if (data.containsKey("rs1") && TextUtils.isEmpty(data.getString("ep1_mk"))) {
                data.putString("rs1", "");
            }
        }

        final Intent intent = newIntent(dest, ACTION_MERGE_DATA, identifier)
                .putExtra(EXTRA_DATA, data)
                .putExtra(EXTRA_SERVICE, localSvc);

        final ComponentName cn = AppInfoUtils.startServiceSafely(context, intent);
        new StringBuilder().append("mergeData:service started ").append(dest).append(" from ").append(localSvc).append("?").append(cn != null).toString();
    }

    /**
     * Makes the same checks as mergeData, plus a null dest, but sends ACTION_NOTIFY_MERGE_RECEIPT
     * with plain startService and no rs1 handling.
     */
    static void notifyMergeReceipt(Context context, ComponentName dest,
                                   Bundle data, String identifier) {
        final P2PChannel localChannel = P2PUtils.findChannel(context, identifier);
        if (localChannel == null || dest == null) {
            LanriLorLog.error("Channel", "p2p channel " + identifier + " not registered or ");
            return;
        }
        if (!localChannel.isPackageTrusted(context, dest.getPackageName())) {
            LanriLorLog.error("Channel", "access to " + dest.getPackageName() + " is not permitted");
            return;
        }

        final ComponentName localSvc = localChannel.getServiceComponent(context);
        Intent i = newIntent(dest, ACTION_NOTIFY_MERGE_RECEIPT, identifier)
                .putExtra(EXTRA_DATA, data)
                .putExtra(EXTRA_SERVICE, localSvc);
        final String startIntent = "notifyMergeReceipt: starting service " + dest + " from " + localSvc;

        context.startService(i);
    }

    /**
     * Every outgoing intent is explicit and carries the channel id that the receiving
     * onHandleIntent uses for its lookup.
     */
    private static Intent newIntent(ComponentName component,
                                    String action, String identifier) {
        return new Intent(action)
                .setComponent(component)
                .putExtra(EXTRA_CHANNEL_ID, identifier);
    }

    /**
     * Bundles sent by this app's own package are dropped here, so the app never merges its own
     * data.
     */
    private void onMergeData(P2PChannel channel, Intent intent) {
        final Bundle bundle = intent.getParcelableExtra("data");

        if (bundle == null) {
            LanriLorLog.warn("Channel", "onMergeData: data is null");
            return;
        }

        final ComponentName from = intent.getParcelableExtra("service");

        if (!getApplicationContext().getPackageName().equals(from.getPackageName())) {
            channel.mergeData(from, bundle, AbstractP2PChannel.SOURCE_V1);
        }
    }

    /**
     * Unlike onMergeData, there is no own-package check here; for channels based on
     * AbstractP2PChannel, mergeData then only fires listeners for such bundles.
     */
    private void onNotifyMergeReceipt(P2PChannel channel, Intent intent) {
        final Bundle bundle = intent.getParcelableExtra("data");
        if (bundle == null) {
            LanriLorLog.warn("Channel", "onNotifyMergeReceipt: data is null");
            return;
        }
        final ComponentName from = intent.getParcelableExtra("service");

        channel.mergeData(from, bundle, AbstractP2PChannel.SOURCE_V1);
    }

    /**
     * Answers a push request. The reply address comes from the service extra, and the bundle goes
     * back through mergeData, which repeats the trust check for that address.
     */
    private void onPushData(P2PChannel channel, Intent intent) {
        final String identifier = intent.getStringExtra(EXTRA_CHANNEL_ID);
        final ComponentName dest = intent.getParcelableExtra(EXTRA_SERVICE);
        try {
            final Bundle bundle = channel.fetchLocalData(2, TimeUnit.SECONDS);
            // A null bundle, such as HmacP2PChannel returns while the SDK is idle, sends nothing.
            // Otherwise the key storage is marked shared, which requires the application object to
            // implement UnifiedPinComponent.
            if (bundle != null) {
                ((UnifiedPinComponent) getApplicationContext()).getKeyManager().getStorage().setDataShared(true);
                final String dataToDest = "onPushData: sending data to " + dest;
                mergeData(getApplicationContext(), dest, identifier, bundle);
            } else {
                LanriLorLog.error("Channel", "unable to get local data");
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Requests a peer's data: target receives ACTION_PUSH_DATA and later answers to replyAddress.
     * It is skipped entirely when this app targets API 26 or later, and trust is checked against
     * target only.
     */
    static void pushData(Context context, ComponentName target, ComponentName replyAddress, String identifier) {
        // skipped for apps targeting API 26 and above
        if (AppInfoUtils.getTargetSdkVersion(context.getApplicationContext()) >= Build.VERSION_CODES.O) {
            return;
        }
        final P2PChannel channel = P2PUtils.findChannel(context, identifier);

        if (channel == null) {
            LanriLorLog.error("Channel", "p2p channel " + identifier + " not registered");
            return;
        }

        if (!channel.isPackageTrusted(context, target.getPackageName())) {
            LanriLorLog.error("Channel", "pushData: access to " + target.getPackageName() + " is not permitted");
            return;
        }

        final Intent intent = new Intent(ACTION_PUSH_DATA)
                .setComponent(target)
                .putExtra(EXTRA_CHANNEL_ID, identifier)
                .putExtra(EXTRA_SERVICE, replyAddress);
        final ComponentName cn = AppInfoUtils.startServiceSafely(context, intent);
        new StringBuilder().append("start pushData service on ").append(replyAddress).append("?").append(cn != null).toString();
    }

    /**
     * Caller trust is checked before any SDK init or action dispatch, and an action that is not
     * one of the three is ignored after those steps.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // skipped for apps targeting API 26 and above
        if (AppInfoUtils.getTargetSdkVersion(getApplicationContext()) >= Build.VERSION_CODES.O) {
            return;
        }
        // Raises this worker thread's priority before the local-data fetches and service starts
        // that follow.
        Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);

        if (null == intent) {
            LanriLorLog.error("Channel", "P2PService onHandleIntent intent is null");
            return;
        }

        // Trust is based on the package that CallerVerifier reports for the incoming call, not on
        // the service component carried in the extras.
        final String from = CallerVerifier.getCallingPackage(getApplicationContext());

        final String identifier = intent.getStringExtra(EXTRA_CHANNEL_ID);
        final P2PChannel channel = P2PUtils.findChannel(getApplicationContext(), identifier);

        if (channel == null) {
            LanriLorLog.warn("Channel", "P2P channel for " + identifier + " unavailable");
            return;
        }

        if (!channel.isPackageTrusted(getApplicationContext(), from)) {
            LanriLorLog.error("Channel", "P2P channel " + identifier + " not trusted from " + from);
            return;
        }

        // Channels that need the SDK get it initialised first, which requires the application
        // object to implement ChannelProvider.
        if (channel.requiresSdkInit()) {
            final String sdkInit = "inintialize sdk for " + identifier;
            ((ChannelProvider) getApplicationContext()).initSdk(identifier);
        }

        final String action = intent.getAction();
        final String incomingCmd = "onHandleIntent action=" + action + ", from=" + from;

        if (ACTION_MERGE_DATA.equals(action)) {
            onMergeData(channel, intent);
        } else if (ACTION_PUSH_DATA.equals(action)) {
            onPushData(channel, intent);
        } else if (ACTION_NOTIFY_MERGE_RECEIPT.equals(action)) {
            onNotifyMergeReceipt(channel, intent);
        }

        final String completeCmd = "onHandleIntent action=" + action + " end";
    }
}
