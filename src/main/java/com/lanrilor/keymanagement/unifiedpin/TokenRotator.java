/*
 * Re-encrypts the stored unified-pin token with the escrowed passcode, and tells the user about
 * the passcode change when the channel is unavailable on a compromised device. rotate() first
 * registers or unregisters P2P identities according to the SSO flag. It then takes one of two
 * paths, chosen by whether the data model reports first-time initialization. Both paths fetch the
 * token through getToken(), which may block while waiting on the token store. When re-encryption
 * starts, this object adds itself as a pin-controller listener and the result arrives in
 * onKeyRetrieved(). Most other paths report straight to the result callback.
 */
package com.lanrilor.keymanagement.unifiedpin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.lanrilor.core.R;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinController;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.MasterKeyManager;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenKeyManager;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenManager;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.UnifiedPinToken;
import com.lanrilor.login.session.SessionManager;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.NotificationChannelHelper;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.p2p.ChannelProvider;
import com.lanrilor.sdk.p2p.P2PContext;
import com.lanrilor.sdk.p2p.P2PTimeoutPolicy;
import com.lanrilor.sdk.p2p.P2PTimeoutPolicyProvider;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.ArrayUtils;
import com.lanrilor.util.NotificationHelper;

import java.util.Random;

/**
 * TokenRotator is used for re-encrypting tokens with the escrowed passcode.
 * Also kicks off any notification that is required for an app to inform the user the passcode/pin has changed
 */
public class TokenRotator implements UnifiedPinController.Listener {
    private static final String TAG = "TokenRotation";
    /**
     * Status code passed to every onResult call made here, so callers get the same value whether
     * rotation ran, was skipped or had no token.
     */
    final private int rotationStatusCode = 10;
    /**
     * Holds the application context, which later code casts to UnifiedPinComponent and
     * BlockUiProvider, so the application object must implement both or those casts throw.
     */
    private Context context;
    private SDKDataModel dataModel;
    private SdkContextOperations.ResultCallback listener;

    public TokenRotator(Context context, SDKDataModel dataModel, @Nullable SdkContextOperations.ResultCallback listener) {
        this.context = context.getApplicationContext();
        this.dataModel = dataModel;
        // A null listener is replaced by a callback that ignores results and only logs errors, so
        // the rest of the class calls listener without null checks.
        if (listener == null) {
            this.listener = new SdkContextOperations.ResultCallback() {
                @Override
                public void onResult(int statusCode, Object data) {
                }

                @Override
                public void onError(LanriLorSDKException exception) {
                    LanriLorLog.error(TAG, "An issue has occurred with token rotation", exception);
                }
            };
        } else {
            this.listener = listener;
        }
    }

    private Notification createNotification(final String message) {
        Context applicationContext = context;
        // The pending intent opens the application's block-UI intent, and FLAG_UPDATE_CURRENT
        // makes it update an existing pending intent with request code 0 rather than create a new
        // one.
        PendingIntent pendingIntent = PendingIntent.getActivities(applicationContext, 0, new Intent[]{
                ((SdkContextOperations.BlockUiProvider) applicationContext.getApplicationContext()).getBlockIntent()
        }, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, "sdk_framework_sso");
        NotificationHelper.setColorAndIcon(builder, context);
        builder.setContentTitle(context.getString(R.string.awsdk_sso_passcode_change))
                .setContentText(message)
                .setContentIntent(pendingIntent).setAutoCancel(true);

        // From Android O a notification needs a channel, so one is created with the same id the
        // builder was given above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelHelper channelHelper = new NotificationChannelHelper(context);
            channelHelper.createChannel(
                    "sdk_framework_sso",
                    context.getString(R.string.awsdk_sso_notification_channel_name),
                    context.getString(R.string.awsdk_sso_notification_channel_des),
                    NotificationManager.IMPORTANCE_DEFAULT);
        }
        return builder.build();
    }

    /**
     * Returns the in-memory token. If there is none and the store reports one, it blocks the
     * calling thread for at most the timeout that P2PTimeoutPolicy gives for the pin controller's
     * id. It returns null when the store has no token, the wait yields none, or the thread is
     * interrupted.
     */
    private UnifiedPinToken getToken() {
        TokenManager tokenManager = ((UnifiedPinComponent) context).getTokenStore();
        UnifiedPinToken token = tokenManager.getToken();
        if (token == null) {
            tokenManager.isRunning();
            if (tokenManager.hasToken()) {
                P2PTimeoutPolicy timeoutPolicy = P2PTimeoutPolicyProvider.getInstance(context);
                final String id = ((UnifiedPinComponent) context).getPinController().getId();
                try {
                    token = tokenManager.waitForToken(timeoutPolicy.getTimeout(id),
                            timeoutPolicy.getTimeUnit(id));
                } catch (InterruptedException e) {
                    // Interruption is logged and not rethrown, so the token stays null and callers
                    // treat it as missing.
                    LanriLorLog.error("PBEStorage", "Token retrieval from storage failed", e);
                }
            }
        }
        return token;
    }

    /**
     * When active is false, the SSO status in the data model is also cleared before the identities
     * are unregistered.
     */
    private void registerChannel(boolean active) {
        String msg = "PBE: registerChannel called" + active;
        if (active) {
            P2PContext.registerIdentities(context);
        } else {
            dataModel.setSsoStatus(false);
            P2PContext.unregisterIdentities(context);
        }
    }

    private void rotateFromOldToken() {
        UnifiedPinToken token = getToken();

        // With no token, the user is told the app became an SSO passcode app. The rotate flag is
        // cleared, SSO status is set to true, and rotation is reported as finished.
        if (token == null) {
            new StringBuilder().append("PBE: rotateFromOldToken: rotateFromV3: token is null: ")
                    .append(token == null).toString();
            notifyPasscodeChange(false);
            dataModel.setUnifiedPinRotateKey(false);
            dataModel.setSsoStatus(true);
            listener.onResult(rotationStatusCode, null);
            return;
        }

        // When the token already has Rs1, there is nothing to re-encrypt and rotation ends.
        if (token.hasRs1()) {
            listener.onResult(rotationStatusCode, null);
        } else {
            // If the escrowed passcode is empty, the SDK context is reset and the splash is
            // launched, and no callback fires on this path.
            byte[] escrowPassword = MasterKeyManager.getEscrowPassword(context);
            if (ArrayUtils.isEmptyBytes(escrowPassword)) {
                SDKContextHolder.resetInstance();
                LanriLorLog.error("PBERotate", "PBE: Fail to get the Passcode, restart the launcher activity");
                SessionManager.launchSplash(context);
            } else {
                // The listener is added before storeToken so that onKeyRetrieved can deliver the
                // result, including when the controller reports back during the call.
                notifyPasscodeChange(true);
                ((UnifiedPinComponent) context).getPinController().addListener(this);
                ((UnifiedPinComponent) context).getPinController().storeToken(escrowPassword, token);
            }
        }
    }

    /**
     * Handles data that is not yet first-time initialized.
     */
    private void rotateFromV3() {
        UnifiedPinToken token = getToken();
        if (token != null) {
            String msg = "PBE: rotateFromV3 " + token.isUsable();
        }
        TokenKeyManager keyManager = ((UnifiedPinComponent) context).getKeyManager();
        // Three branches follow: no token or a valid EP1 ends rotation and syncs the SSO status to
        // the SSO-enabled flag; a token without Rs1 is re-encrypted as in rotateFromOldToken; a
        // token with Rs1 is an error.
        if (token == null || keyManager.isEp1Valid()) {
            new StringBuilder().append("PBE: rotateFromV3: rotateFromV3: token is null: ")
                    .append(token == null).toString();
            dataModel.setSsoStatus(dataModel.isSsoEnabled());
            listener.onResult(rotationStatusCode, null);
        } else if (!token.hasRs1()) {
            ((UnifiedPinComponent) context).getPinController().addListener(this);
            ((UnifiedPinComponent) context).getPinController()
                    .storeToken(MasterKeyManager.getEscrowPassword(context), token);
        } else {
            // A token that already has Rs1 while EP1 is invalid is reported to the callback as
            // SDK_RES_UNEXPECTED_EXCEPTION.
            LanriLorLog.error("PBERotate", "PBE: Need to init other app firstly to get the token.");
            listener.onError(new LanriLorSDKException(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION));
        }
    }

    /**
     * Shows the message only when all three hold: the context is a ChannelProvider, the channel is
     * unavailable, and the device is compromised. isPasscode false selects
     * awsdk_app_become_sso_passcode and true selects awsdk_app_switch_to_sso_passcode.
     */
    private void notifyPasscodeChange(boolean isPasscode) {
        if (context instanceof ChannelProvider
                && !((ChannelProvider) context).isAvailable()
                && dataModel.isDeviceCompromised()) {
            final String message = !isPasscode
                    ? context.getString(R.string.awsdk_app_become_sso_passcode)
                    : context.getString(R.string.awsdk_app_switch_to_sso_passcode);
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();

            NotificationManager manager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification id is random in 0 to 19999, so a new notification normally sits
            // beside an earlier one instead of replacing it.
            manager.notify(new Random().nextInt(20000), createNotification(message));
        }
    }

    @Override
    public void onStatusChanged(boolean ready) {

    }

    @Override
    public void onComponentChanged(ComponentName source,
                                     UnifiedPinController ppc,
                                     UnifiedPinToken oldToken) {

    }

    /**
     * The listener is removed first, so a later storeToken from another rotation does not call
     * this instance again. On success the rotate flag is cleared and the SSO status synced, and on
     * failure SDK_INIT_ROTATION_FAILURE is reported.
     */
    @Override
    public void onKeyRetrieved(boolean success, final byte[] newToken) {
        ((UnifiedPinComponent) context).getPinController().removeListener(this);
        if (success) {
            dataModel.setUnifiedPinRotateKey(false);
            dataModel.setSsoStatus(dataModel.isSsoEnabled());
            listener.onResult(rotationStatusCode, null);
        } else {
            listener.onError(new LanriLorSDKException(SDKStatusCode.SDK_INIT_ROTATION_FAILURE));
        }
    }

    @Override
    public void onKeyEscrowed(boolean success, final byte[] token) {

    }

    @Override
    public void onTokenReplaced(UnifiedPinController source,
                               UnifiedPinToken token,
                               UnifiedPinToken oldToken) {
    }

    /**
     * Public entry point. For example, data that is first-time initialized with no rotation due
     * only registers the channel and reports onResult(10, null) at once.
     */
    public void rotate() {
        registerChannel(dataModel.isSsoEnabled());

        if (dataModel.isFirstTimeInitialized()) {
            if (dataModel.isUnifiedPinRotationDue())
                rotateFromOldToken();
            else
                listener.onResult(rotationStatusCode, null);
        } else {
            rotateFromV3();
        }
    }
}
