// Stand-in for the device agent (anchor app) that serves the SDK service, an outside app that is
// not available. It keeps the enrolment it was given (enroll) in its own preferences and answers
// the SDK client from them; before enrolment it reports the device as not enrolled.
package standin.agent;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.provider.Settings;

import com.lanrilor.bizlib.model.CertificateDefinition;
import com.lanrilor.sdk.ICertificateReceiver;
import com.lanrilor.sdk.LanriLorSDKService;
import com.lanrilor.sdk.SDKStatusCode;

import java.util.ArrayList;

public class AgentSdkService extends Service {
    private static final String STORE = "agent_standin";
    private static final String ENROLLED = "enrolled";

    /**
     * Records the agent's enrolment, as the real agent does once it has enrolled with the console.
     */
    public static void enroll(Context context, String serverName, int serverPort, String groupId, String enrollmentState) {
        store(context).edit()
                .putString(ENROLLED, "true")
                .putString("serverName", serverName)
                .putString("serverPort", String.valueOf(serverPort))
                .putString("groupId", groupId)
                .putString("enrollmentState", enrollmentState)
                .putString("ssoStatus", "SSO_MODE_DISABLED")
                .apply();
    }

    private static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    private final LanriLorSDKService.Stub binder = new LanriLorSDKService.Stub() {
        private boolean enrolled() {
            return Boolean.parseBoolean(store(AgentSdkService.this).getString(ENROLLED, "false"));
        }

        private String notEnrolledOr(String value) {
            return enrolled() ? value : SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED.getMessage();
        }

        @Override
        public String getDeviceIdentifier(String appPackage) {
            return notEnrolledOr(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        }

        @Override
        public String getDeviceSerial(String appPackage) {
            return notEnrolledOr(android.os.Build.SERIAL);
        }

        @Override
        public String getDeviceStatus(String appPackage) {
            return notEnrolledOr(store(AgentSdkService.this).getString("enrollmentState", "UNKNOWN"));
        }

        @Override
        public String queryService(String appPackage, String query, boolean disableEncryption) {
            return notEnrolledOr(store(AgentSdkService.this).getString("query:" + query, ""));
        }

        @Override
        public boolean verifyCredential(String credential, String provider) {
            return enrolled() && credential != null
                    && credential.equals(store(AgentSdkService.this).getString("credential:" + provider, null));
        }

        @Override
        public boolean handleClientAppAction(Bundle info, ResultReceiver receiver) {
            if (receiver != null) {
                receiver.send(enrolled() ? 0 : -1, info);
            }
            return enrolled();
        }

        @Override
        public int requestCertificates(String clientIdentifier, String secondaryIdentifier, ICertificateReceiver receiver) throws RemoteException {
            if (receiver != null) {
                receiver.onCertificatesReceived(new ArrayList<CertificateDefinition>());
            }
            return enrolled() ? 0 : -1;
        }

        @Override
        public String getEnrollmentValue(String appPackage, String key) {
            if (ENROLLED.equals(key)) {
                return String.valueOf(enrolled());
            }
            return enrolled() ? store(AgentSdkService.this).getString(key, null) : null;
        }

        @Override
        public boolean performAction(String appPackage, String action, Bundle arguments) {
            if (!enrolled()) {
                return false;
            }
            store(AgentSdkService.this).edit().putString("lastAction:" + appPackage, action).apply();
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
