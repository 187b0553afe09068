/*
 * Static helpers that clear pending unified PIN notification state. clearNotification first calls
 * clearPendingState to reset the local attempt counter. Then, only for a UnifiedPinComponent
 * context whose channel is available and whose Ep1 is valid, it broadcasts a CLEAR_NOTIFICATION
 * intent to other registered processes. The intent carries the pin controller's service component.
 */
package com.lanrilor.keymanagement.unifiedpin;

import android.content.Context;
import android.content.Intent;

import com.lanrilor.keymanagement.unifiedpin.contract.AttemptCounter;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinController;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenKeyManager;
import com.lanrilor.sdk.p2p.ChannelProvider;
import com.lanrilor.util.BroadcastUtil;

/**
 * Handles the notification clearing.
 * Sends a broadcast message to any other process that is registered to receive the broadcast.
 */
public final class UnifiedPinNotifications {
    private UnifiedPinNotifications() {
    }

    public static void clearNotification(final Context context) {
        clearPendingState(context);

        if (context != null && context instanceof UnifiedPinComponent) {
            // The context must also implement ChannelProvider or this cast fails.
            ChannelProvider receiver = (ChannelProvider) context;

            if (receiver.isAvailable()) {
                TokenKeyManager manager = ((UnifiedPinComponent) context.getApplicationContext()).getKeyManager();
                if (manager.isEp1Valid()) {
                    UnifiedPinController pinController = ((UnifiedPinComponent) context.getApplicationContext()).getPinController();
                    BroadcastUtil.broadcastToAll(
                            context, new Intent("com.lanrilor.unifiedpin.intent.action.CLEAR_NOTIFICATION")
                                    .putExtra("service", pinController.getServiceComponent(context)));
                }
            }
        }
    }

    /**
     * Does nothing for a null context, for one that is not a UnifiedPinComponent, or when it has
     * no attempt counter.
     */
    public static void clearPendingState(final Context context) {
        if (context != null && context instanceof UnifiedPinComponent) {
            UnifiedPinComponent receiver = (UnifiedPinComponent) context;

            AttemptCounter attemptCounter = receiver.getAttemptCounter();
            if (attemptCounter != null)
                attemptCounter.reset();
        }
    }

}
