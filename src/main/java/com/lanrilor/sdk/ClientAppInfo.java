package com.lanrilor.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.IntRange;
import androidx.annotation.Nullable;

import com.lanrilor.sdk.clientapp.ClientAppInfoHelper;
import com.lanrilor.sdk.clientapp.ClientAppListener;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * API that allows different clients to exchange information.
 */
public class ClientAppInfo {
    private static final String TAG = "ClientAppInfo";

    public static final int RESULT_SUCCESS = 200;
    public static final int RESULT_FAILURE = 400;

    /**
     * Starts as ClientState.INVALID (-1) so an instance whose state was never set is told apart
     * from NOT_INSTALLED (0).
     */
    private int                   state  = -1;
    private int                   eligibleAction   = 0;
    private int                   requestedAction   = 0;
    private String                packageName = "";
    private String                appPath = "";
    private String                version = "";
    private ClientAppListener     statusListener = null;
    private ResultReceiver        resultReceiver;

    /**
     * Constructor
     *
     * @param context
     * @param state           current state of the client
     * @param path            path to the application
     * @param packageName     package name
     * @param version         version of the client app
     */
    public ClientAppInfo(Context context, int state,  String path, String packageName, String version) {
        // The context argument is not used; both action masks start at ActionFlag.NONE, so
        // isEligible is true only for 0 until setEligibleAction is called.
        this(state, path, packageName, version, 0, 0);
    }

    /**
     * Send the bundled client app info to the LanriLor SDK service
     * @param info  bundle created from this ClientAppInfo
     * @return false if the service is not available
     * @throws LanriLorSDKException in case the service call fails
     */
    private boolean handleAction(Bundle info, ClientAppListener listener) throws LanriLorSDKException{
        LanriLorSDKService service = SDKManager.getLanriLorSDKServiceInstance();
        if (service == null) {
            return false;
        }
        Log.d(TAG, " ClientAppInfo.class : handleAction() ");
        if (listener != null) {
            statusListener = listener;
        }
        try {
            // The service answers through resultReceiver, which reports to statusListener; a
            // listener passed here replaces it, otherwise the one set with setStatusListener is used.
            return service.handleClientAppAction(info, resultReceiver);
        } catch(Exception e){
            // The helper is expected to throw an LanriLorSDKException; the return below is only
            // reached if it does not.
            SDKManager.throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
            return false;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ClientAppInfo that = (ClientAppInfo) o;

        if (state != that.state) {
            return false;
        }
        if (eligibleAction != that.eligibleAction) {
            return false;
        }
        if (requestedAction != that.requestedAction) {
            return false;
        }
        // packageName is compared without a null check, so a null package name set by a setter or
        // constructor makes this throw.
        if (!packageName.equals(that.packageName)) return false;
        if (appPath != null ? !appPath.equals(that.appPath) : that.appPath != null) return false;
        if (version != null ? !version.equals(that.version) : that.version != null) return false;
        if (statusListener != null ? !statusListener.equals(that.statusListener) : that.statusListener != null)
            return false;
        return resultReceiver != null ? resultReceiver.equals(that.resultReceiver) : that.resultReceiver == null;

    }

    public String getAppPath() {
        return appPath;
    }

    public int getEligibleAction() {
        return eligibleAction;
    }

    @Override
    public int hashCode() {
        int result = state;
        result = 31 * result + eligibleAction;
        result = 31 * result + requestedAction;
        // Like equals, this throws if packageName is null.
        result = 31 * result + packageName.hashCode();
        result = 31 * result + (appPath != null ? appPath.hashCode() : 0);
        result = 31 * result + (version != null ? version.hashCode() : 0);
        result = 31 * result + (statusListener != null ? statusListener.hashCode() : 0);
        result = 31 * result + (resultReceiver != null ? resultReceiver.hashCode() : 0);
        return result;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getRequestedAction() {
        return requestedAction;
    }

    public ResultReceiver getResultReceiver() {
        return resultReceiver;
    }

    public int getState() {
        return state;
    }

    public ClientAppListener getStatusListener() {
        return statusListener;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Check whether an action is eligible to be performed
     * @param action bitmask for the action: ActionFlag.LAUNCH | ActionFlag.UPGRADE
     * @return true if the action is eligible
     */
    public boolean isEligible(int action) {
        // True only when every bit of action is set in eligibleAction. For example, eligibleAction
        // 6 (LAUNCH|UPGRADE) passes 2, 4 and 6 but fails 3, because VALIDATE is missing. An action
        // of 0 always passes.
        return action == (eligibleAction & action);
    }

    /**
     * Helper method that checks if the launch action is eligible
     *
     * @return  true, if the launch action is eligible
     */
    public boolean isRequestEligible(){
        return isEligible(ActionFlag.LAUNCH);
    }

    public void setAppPath(String appPath) {
        this.appPath = appPath;
    }
    public void setEligibleAction(int eligibleAction) {
        this.eligibleAction = eligibleAction;
    }
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ClientAppInfo{");
        sb.append("state=").append(state);
        sb.append(", eligibleAction=").append(eligibleAction);
        sb.append(", requestedAction=").append(requestedAction);
        sb.append(", packageName='").append(packageName).append('\'');
        sb.append(", appPath='").append(appPath).append('\'');
        sb.append(", version='").append(version).append('\'');
        sb.append(", statusListener=").append(statusListener);
        sb.append(", resultReceiver=").append(resultReceiver);
        sb.append('}');
        return sb.toString();
    }

    public void setRequestedAction(int requestAction) {
        this.requestedAction = requestAction;
    }

    void setResultReceiver(ResultReceiver resultReceiver) {
        this.resultReceiver = resultReceiver;
    }

    public void setState(int state) {
        this.state = state;
    }
    public void setStatusListener(ClientAppListener statusListener) {
        this.statusListener = statusListener;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Take actions based on the internal state. It can be used for action types and/or the eligibleAction field(s)
     * @param action VALIDATE | LAUNCH | UPGRADE
     * @param listener reference to a listener to receive status and errors
     */
    public boolean takeAction(@ActionFlag.ActionFlagRange int action, @Nullable ClientAppListener listener){
        // requestedAction is set before toBundle so the bundle sent to the service carries the
        // action being asked for.
        if (isEligible(action)){
            requestedAction = action;
            Log.d(TAG, " ClientAppInfo.class : takeAction() " + action );

            Bundle info = ClientAppInfoHelper.toBundle(this);
            try {
                return handleAction(info, listener);
            } catch (LanriLorSDKException e){
                Log.e(TAG, e.getMessage() );
                return false;
            }
        }
        // An ineligible action leaves requestedAction unchanged and contacts no service.
        return false;
    }

    /**
     * Constructor
     *
     * @param state           current state of the client
     * @param path            path to the application
     * @param packageName     package name
     * @param version         version of the client app
     * @param requestedAction action requested to be performed next
     * @param eligibleAction  actions that can be performed next
     */
    public ClientAppInfo(int state, String path, String packageName, String version, int requestedAction, int eligibleAction) {
        this.state = state;
        this.appPath = path;
        this.packageName = packageName;
        this.version = version;
        this.requestedAction = requestedAction;
        this.eligibleAction = eligibleAction;
        // The receiver posts results on the main looper, so listener callbacks and the field
        // updates in applyInfo run on the main thread whatever thread made this object.
        this.resultReceiver = new ClientInfoReceiver(new Handler(Looper.getMainLooper()));

    }

    public interface ActionFlag {
        int VALIDATE = 1;
        int LAUNCH = 1 << 1;
        int UPGRADE = 1 << 2;
        int NONE = 0;
        int ALL = VALIDATE | LAUNCH | UPGRADE; //Should be updated when newer values are added to this class.

        @Retention(RetentionPolicy.SOURCE)
        @IntRange(from = 0, to = 7)
        @interface ActionFlagRange {}
   }

   public interface ClientState {
        int NOT_INSTALLED = 0;
        int INSTALLED = 1;
        int LAUNCHED = 2;
        int UPGRADE_AVAILABLE = 3;
        int UPGRADING = 4;
        int ERROR = 5;
        int INVALID = -1;

        @Retention(RetentionPolicy.SOURCE)
        @interface StateDef {}
   }

    /**
     * ResultReceiver that receives the result response from the service
     */
    private class ClientInfoReceiver extends ResultReceiver {

        ClientInfoReceiver(Handler handler) {
            super(handler);
        }

        private void applyInfo(Bundle info){
            ClientAppInfo clientAppInfo = ClientAppInfoHelper.fromBundle(info);
            // A bundle that cannot be parsed leaves this object unchanged, but the listener is
            // still told below.
            if (clientAppInfo != null){
                // After a successful reply the pending request is cleared and only state and
                // eligibleAction are taken from the reply; path, package and version stay as they
                // were.
                ClientAppInfo.this.requestedAction = ClientAppInfo.ActionFlag.NONE;
                ClientAppInfo.this.state = clientAppInfo.state;
                ClientAppInfo.this.eligibleAction = clientAppInfo.eligibleAction;
            }
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            Log.d(TAG, " onReceiveResult - resultCode : " + resultCode);

            // With no listener set, a result is ignored entirely and state is not updated even on
            // success.
            if (ClientAppInfo.this.statusListener != null){
                if (resultCode == ClientAppInfo.RESULT_SUCCESS) {
                    applyInfo(resultData);
                    ClientAppInfo.this.statusListener.onAppInfoReceived(resultData);
                }

                // Result codes other than RESULT_SUCCESS and RESULT_FAILURE are only logged.
                if (resultCode == ClientAppInfo.RESULT_FAILURE){
                    ClientAppInfo.this.statusListener.onAppInfoSent(resultData);
                }
            }
        }
    }
}
