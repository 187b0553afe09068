/*
 * Resolves the server URL, group id, token values and SSO mode for the login chain from an SDK
 * manager, unless the model is already stand-alone with a known URL. handle stores the model and
 * either proceeds at once or asks the dispatcher for the manager, passing this handler as the
 * callback. onResult turns away a COPE device-owner enrollment unless configuration allows it,
 * copies the server details into the model, then resolveSsoMode sets the auth mode. Errors and
 * missing-anchor codes all end in handleNoAnchorApp, which proceeds as stand-alone when allowed or
 * reports SDK_NO_ANCHOR_APP_FAILED. The dataModel field is set in handle and read by every
 * callback, so handle must run first.
 */
package com.lanrilor.sdk.context.awsdkcontext.anchor;

import android.text.TextUtils;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.AnchorAppEnrollmentState;
import com.lanrilor.sdk.SDKManager;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.sdk.SsoSessionReturnCode;
import com.lanrilor.sdk.configuration.ConfigurationFlags;
import com.lanrilor.sdk.configuration.ConfigurationProvider;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.context.awsdkcontext.handlers.SDKBaseHandler;
import com.lanrilor.sdk.context.awsdkcontext.login.ManagedAppChain;
import com.lanrilor.util.LanriLorLog;

/**
 * {@link FetchServerDetailsAnchorHandler} retrieves server details from the anchor app and resolves the SSO mode.
 * In stand-alone mode with a known server URL, no call to the anchor app is made.
 */
public class FetchServerDetailsAnchorHandler extends SDKBaseHandler implements SdkContextOperations.ResultCallback {

    private static final String TAG = "FetchSrvDetailsAnchor";
    private final static String HTTPS_PREFIX = "https://";
    private final static String HTTP_PREFIX = "http://";
    /**
     * Its context is used to request the SDK manager, and it is also cast to ConfigurationProvider
     * to read the configuration flags.
     */
    private ManagedAppChain.ChainConfig ssoConfigProvider;
    private SdkContextOperations.ResultCallback listener;
    /**
     * Decides whether a missing or unusable anchor app leads to stand-alone mode or to an error
     * for the listener.
     */
    private boolean allowStandAlone;
    private SDKDataModel dataModel;

    public FetchServerDetailsAnchorHandler(ManagedAppChain.ChainConfig ssoConfigProvider, SdkContextOperations.ResultCallback listener, boolean allowStandAlone) {
        this.ssoConfigProvider = ssoConfigProvider;
        this.allowStandAlone = allowStandAlone;
        this.listener = listener;
    }

    /**
     * Either way the chain ends here for this handler, so callers must return right after calling
     * it.
     */
    private void handleNoAnchorApp() {
        if (allowStandAlone) {
            dataModel.setAuthMode("standAlone");
            proceed(dataModel);
        } else {
            listener.onError(new LanriLorSDKException(SDKStatusCode.SDK_NO_ANCHOR_APP_FAILED));
        }
    }

    /**
     * An exception from getSSOStatus is treated as FAIL, so it ends in handleNoAnchorApp rather
     * than escaping.
     */
    private void resolveSsoMode(SDKManager sdkManager) {
        SsoSessionReturnCode ssoSessionReturnCode;
        try {
            ssoSessionReturnCode = sdkManager.getSSOStatus();
        } catch (LanriLorSDKException e) {
            ssoSessionReturnCode = SsoSessionReturnCode.FAIL;
        }
        String message = "Login: resolve SSO mode, result code is: " + ssoSessionReturnCode;
        // SUCCESS leads to the "sso" marker and SSO_MODE_DISABLED to "ssoDisabled". Any other code
        // that is not listed continues with the model unchanged.
        switch (ssoSessionReturnCode) {
            case SUCCESS:
                dataModel.setAuthMode("sso");
                break;
            case SSO_MODE_DISABLED:
                dataModel.setAuthMode("ssoDisabled");
                break;
            // These codes mean no usable anchor app; the return stops proceed from running a
            // second time, since handleNoAnchorApp has already proceeded or reported an error.
            case BROKER_APP_NOT_ENROLLED:
            case BROKER_APP_NOT_AVAILABLE:
            case FAIL:
                handleNoAnchorApp();
                return;
            default:
                break;
        }
        proceed(dataModel);
    }

    @Override
    public void onError(LanriLorSDKException e) {
        // Any error from the manager request is treated as "no anchor app" rather than being
        // passed on to the listener.
        handleNoAnchorApp();
    }

    @Override
    public void handle(SDKDataModel dataModel) {
        this.dataModel = dataModel;
        logStart(dataModel);
        // Now check for Anchor App status, from where we requested for server details
        if (!"standAlone".equals(dataModel.getAuthMode()) || TextUtils.isEmpty(dataModel.getAnchorUrl())) {
            // Reached when the mode is not stand-alone, or when it is stand-alone with an empty
            // anchor URL.
            dispatcher.initSdkManager(0, this, ssoConfigProvider.getContext());
        } else {
            proceed(dataModel);
        }
    }

    @Override
    public void onResult(int resultCode, Object result) {
        // The result is cast without a check, so it must be an SDKManager.
        SDKManager sdkManager = ((SDKManager) result);
        // On COPE devices, the app may be used only when personal side enrollment is allowed by configuration.
        try {
            ConfigurationFlags configurationFlags = ((ConfigurationProvider) ssoConfigProvider.getContext()).getFlags();
            // Missing flags count as not allowed, so a COPE device owner is turned away by
            // default.
            boolean priorityAppsEnabled = (configurationFlags != null && configurationFlags.getBoolean("allowCopePersonalSideEnrollment"));
            AnchorAppEnrollmentState anchorAppEnrollmentState = sdkManager.getAnchorAppEnrollmentStatus();
            // Only the DEVICE_OWNER_COPE state with the flag off stops the chain; every other
            // state falls through to reading server details.
            if (anchorAppEnrollmentState == AnchorAppEnrollmentState.DEVICE_OWNER_COPE && !priorityAppsEnabled) {
                listener.onError(new LanriLorSDKException(SDKStatusCode.SDK_APP_NOT_ALLOWED_ON_COPE));
                return;
            }
        } catch (LanriLorSDKException e) {
            // A failure to read the enrollment status is only logged, and login continues.
            LanriLorLog.error(TAG, "Error retrieving enrollment status from Hub", e);
        }

        try {
            String storedServer = sdkManager.getServerName();
            int port = sdkManager.getServerPort();
            if (!TextUtils.isEmpty(storedServer)) {
                String formattedServer = storedServer.toLowerCase().trim();
                if (!formattedServer.startsWith(HTTPS_PREFIX) && !formattedServer.startsWith(HTTP_PREFIX)) {
                    formattedServer = HTTPS_PREFIX + formattedServer;
                }
                if (port > 0 && port != 443 && port != 80)
                    formattedServer += ":" + port;
                dataModel.setAnchorUrl(formattedServer);
                // The source is marked as anchor only when a server name was found; otherwise the
                // URL and the source keep their earlier values.
                dataModel.setServerSource(SDKDataModel.ServerSource.ANCHOR);
            }

            String storedGroupId = sdkManager.getGroupId();
            String ssoToken = sdkManager.getSecureAppInfo().getAuthToken();
            // Empty values do not overwrite what the model already holds.
            if (!TextUtils.isEmpty(storedGroupId)) {
                dataModel.setGroupId(storedGroupId);
            }
            if (!TextUtils.isEmpty(ssoToken)) {
                dataModel.setUsername(ssoToken);
            }

            try {
                // If the parse fails, the error is logged and the model is left unchanged.
                long experyTime = Long.parseLong(sdkManager.getSecureAppInfo().getExpiryTime());
                dataModel.setUserId(experyTime);
            } catch (NumberFormatException numException) {
                LanriLorLog.error(TAG, "Login: NumberFormatException for user id.");
            }
        } catch (LanriLorSDKException e) {
            // An exception here skips the remaining reads, but SSO resolution still runs below.
            LanriLorLog.error(TAG, "Login: error retrieving the data");
        }
        // Runs on every path except the COPE rejection.
        resolveSsoMode(sdkManager);
    }
}
