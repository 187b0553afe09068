/*
 * Keeps failed-PIN attempt counts in step across apps through broadcasts. A sync broadcast carries
 * the sender's pin service component and attempt count. A receiver that sees a count at least as
 * high as its own resets its counter, and one holding a higher count broadcasts its own in reply.
 * A clear broadcast from another service resets the counter. After boot, while the SDK is idle,
 * the local count is broadcast. onReceive must set appContext before any handler runs, since they
 * all read it.
 */
package com.lanrilor.keymanagement.unifiedpin;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lanrilor.keymanagement.KeyUtils;
import com.lanrilor.keymanagement.unifiedpin.contract.AttemptCounter;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.p2p.ChannelProvider;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.BroadcastUtil;

public class UnifiedPinReceiver extends BroadcastReceiver {
    private static final String TAG = "UnifiedPinReceiver";
    public static final String SYNC_NOTIFICATION_ACTION = "com.lanrilor.unifiedpin.intent.action.SYNC_NOTIFICATION";
    public static final String BOOT_COMPLETED_ACTION = Intent.ACTION_BOOT_COMPLETED;
    public static final String CLEAR_NOTIFICATION_ACTION = "com.lanrilor.unifiedpin.intent.action.CLEAR_NOTIFICATION";
    private static final String EXTRA_NOTIFICATION_ID = "notification_id";
    private static final String EXTRA_SERVICE = "service";
    /**
     * Null until onReceive assigns it. The private handlers rely on it being set and being a
     * UnifiedPinComponent.
     */
    private Context appContext = null;

    /**
     * The sender's service component lets receivers ignore their own broadcasts. The count is
     * attached only when positive; receivers read a missing count as 0, which resyncNotification
     * ignores.
     */
    static void sendSyncNotification(Context context, int id) {
        Intent token = new Intent(SYNC_NOTIFICATION_ACTION).putExtra(EXTRA_SERVICE, ((UnifiedPinComponent) context.getApplicationContext()).getPinController().getServiceComponent(context));
        if(id > 0) {
            token.putExtra(EXTRA_NOTIFICATION_ID, id);
        }
        BroadcastUtil.broadcastToAll(context.getApplicationContext(), token);
    }

    private void resyncNotification(int notificationToken) {
        // if a sync notification is sent, and local version is not at least 'notificationToken' value, then resend the notification
        if(notificationToken > 0) {
            AttemptCounter uiChannel = getPinChannel();
            Integer myCount = uiChannel.getAttemptsOrNull();
            if(myCount != null && notificationToken >= myCount) {
                // caller has a newer token or equal
                uiChannel.reset();
            }
            else if(myCount != null) {
                // sender has a lower token value, resync
                sendSyncNotification(appContext, myCount);
            }
        }
    }

    private AttemptCounter getPinChannel() {
        return ((UnifiedPinComponent)appContext).getAttemptCounter();
    }

    private boolean isP2pConnected() {
        // P2P counts as available only when the application implements ChannelProvider and reports
        // itself available.
        return appContext instanceof ChannelProvider && ((ChannelProvider)appContext).isAvailable();
    }

    private void handleClearNotification(Context context, Intent tokenIntent) {
        ComponentName service = tokenIntent.
                getParcelableExtra(EXTRA_SERVICE);
        // since someone entered the data (hopefully), clear our notification count
        ComponentName myService = ((UnifiedPinComponent)context.getApplicationContext()).getPinController().getServiceComponent(context);
        // A missing service extra is null, which never equals myService, so such a broadcast is
        // treated as coming from another app.
        if(!myService.equals(service) && isP2pConnected()) {
            getPinChannel().reset();
        }
    }

    private void handleReboot() {
        int attempts = getPinChannel().getAttempts();
        String message = "reboot broadcast received... broadcasting notification " + attempts;
        // Session storage is obtained on the main looper before the count is broadcast.
        KeyUtils.getSessionStorage(appContext.getApplicationContext(), Looper.getMainLooper());
        if(isP2pConnected()) {
            sendSyncNotification(appContext, attempts);
        }
    }

    private void handleSyncIntent(Context context, Intent tokenIntent) {
        ComponentName service = tokenIntent.
                getParcelableExtra(EXTRA_SERVICE);
        // The app's own broadcasts are skipped, and counts are compared only while P2P is
        // available.
        if(!((UnifiedPinComponent)context.getApplicationContext()).getPinController().
                getServiceComponent(context).
                equals(service) &&
                isP2pConnected()) {
            int attemptsKey = tokenIntent.
                    getIntExtra(EXTRA_NOTIFICATION_ID, 0);
            resyncNotification(attemptsKey);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        appContext = context.getApplicationContext();
        final String logMessage = intent.getAction() + " " + context.getPackageName();
        // The app's class is logged and the broadcast is dropped when the app lacks the pin
        // component; every handler casts to it.
        if (!(appContext instanceof UnifiedPinComponent)) {
            LanriLorLog.warn("PBEChannelToken", "PBE: context " + appContext.getClass() + " must implement UnifiedPinContext");
            return;
        }
        final String action = intent.getAction();
        // if we got a token intent (and its not from myself) and ids do not match, clear notification token locally.
        if (SYNC_NOTIFICATION_ACTION.equals(action)) {
            handleSyncIntent(context, intent);

            // boot completed scenario
        } else if (BOOT_COMPLETED_ACTION.equals(action)) {
            // The reboot broadcast is sent only while the SDK is idle. Any failure is logged so
            // the receiver itself does not throw.
            if(SDKContextHolder.getInstance().getState() == SDKContext.State.IDLE) {
                try {
                    handleReboot();
                } catch (Exception e) {
                    LanriLorLog.error(TAG, "reboot broadcast Exception", e);
                }
            }
        } else if (CLEAR_NOTIFICATION_ACTION.equals(action)) {
            handleClearNotification(context, intent);
        }
    }

}
