package com.lanrilor.sdk.context.awsdkcontext.enrollment;

import android.text.TextUtils;

import androidx.core.util.Pair;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.context.awsdkcontext.handlers.SDKBaseHandler;
import com.lanrilor.util.UriUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * QrCodeEnrollmentHandler parses the server URL, group id and optional username from an enrollment QR code
 * into the {@link SDKDataModel}.
 */
public class QrCodeEnrollmentHandler extends SDKBaseHandler implements SdkContextOperations.ResultCallback {

    private static final String TAG = "GetSrvDetailsFromQrHandler";
    private final static String HTTP_PREFIX = "http://";
    private final static String HTTPS_PREFIX = "https://";
    private static final String SERVER_URL_KEY = "ServerURL";
    private static final String ACTIVATION_CODE_KEY = "ActivationCode";
    private static final String USERNAME_KEY = "Username";
    private static final String GROUP_ID_KEY = "gid";
    private static final String ENROLL_PATH = "enroll?";
    private static final String AWAGENT_PATH = "awagent";
    private static final String AWAGENT_COM_PATH = "awagent.com?";
    private static final String LANRILOR_ENROLL_URI = "lanrilor://enroll?";
    private static final String LANRILOR_AWAGENT_URI = "lanrilor://awagent.com?";
    private SdkContextOperations.ResultCallback listener;
    private String qrContent;
    private SDKDataModel dataModel;
    private String username = null;

    public QrCodeEnrollmentHandler(SdkContextOperations.ResultCallback listener, String qrContent) {
        this.listener = listener;
        this.qrContent = qrContent;
    }

    /**
     * Parses the query parameters in the provided URI, depending on the format of the URI.
     * <p>
     * This method supports the following URI formats:
     * <ul>
     * <li>App-specific deep link URIs, eg, lanrilor://enroll?</li>
     * <li>the standard http prefix, where the host is taken as the server URL, followed by the query string</li>
     * <li>the enroll or awagent prefixes with no servicename</li>
     * </ul>
     * If none of these formats are encountered, it returns null.
     * </p>
     * <p>
     * If the enrollment data is successfully parsed, returns a {@link Pair} containing the
     * server URL and the activation code to be used for enrollment. Otherwise, it returns null.
     * </p>
     *
     * @param uri The URI to be parsed
     * @return A {@link Pair} object containing the URL and the credential if the parsing was succcessful,
     * otherwise returns null.
     */
    private Pair<String, String> parseEnrollmentUri(String uri) {
        List<Pair<String, String>> enrollmentDataPairs = UriUtils.parseQueryParameters(uri);
        if (enrollmentDataPairs.isEmpty()) {
            return null;
        }
        String serverUrl;
        if (uri.startsWith(HTTP_PREFIX) || uri.startsWith(HTTPS_PREFIX)) {
            // The host is taken as the text between "//" and the next "/". A URL with no path
            // after the host gives null, unless a ServerURL parameter supplies it.
            Pattern pattern = Pattern.compile("//(.*?)/");
            Matcher matcher = pattern.matcher(uri);
            serverUrl = matcher.find() ? matcher.group(1) : null;
        } else if (uri.startsWith(LANRILOR_ENROLL_URI) || uri.startsWith(ENROLL_PATH)
                || uri.startsWith(AWAGENT_PATH) || uri.startsWith(AWAGENT_COM_PATH)
                || uri.startsWith(LANRILOR_AWAGENT_URI)) {
            serverUrl = null;
        } else {
            return null;
        }
        // Later parameters override earlier ones. ActivationCode and gid both fill the same value,
        // so whichever comes last wins.
        String activationCode = null;
        for (Pair<String, String> pair : enrollmentDataPairs) {
            if (SERVER_URL_KEY.equalsIgnoreCase(pair.first)) {
                serverUrl = pair.second;
                String message = "SERVER_URL is: " + serverUrl;
            }
            if (ACTIVATION_CODE_KEY.equalsIgnoreCase(pair.first)) {
                activationCode = pair.second;
                String message = "Group id is: " + activationCode;
            }
            if (GROUP_ID_KEY.equalsIgnoreCase(pair.first)) {
                activationCode = pair.second;
                String message = "Group id is: " + activationCode;
            }
            // Unlike the other keys, the username key is matched case-sensitively.
            if (USERNAME_KEY.equals(pair.first)) {
                username = pair.second;
                String message = "Username is: " + activationCode;
            }
        }
        // The result is null unless both the server URL and the activation code are non-empty.
        return TextUtils.isEmpty(serverUrl) || TextUtils.isEmpty(activationCode) ? null
                : new Pair<>(serverUrl, activationCode);
    }

    @Override
    public void onError(LanriLorSDKException e) {
        listener.onError(e);
    }

    @Override
    public void handle(SDKDataModel dataModel) {
        this.dataModel = dataModel;
        Pair<String, String> enrollmentData = parseEnrollmentUri(qrContent);
        if (enrollmentData == null) {
            onError(new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_VALIDATE_QR_CODE_FAILED));
        } else {
            dataModel.setServerDetails(enrollmentData.first, enrollmentData.second);

            // A username is stored only when the QR code carried one. The field is not reset
            // between calls.
            if (!TextUtils.isEmpty(username)) {
                dataModel.setUsername(username);
            }

            // At this stage, next flow step is same to running the same flow
            // So now a shortcut is taken to call onResult which is the same
            onResult(1, null);
        }
    }

    @Override
    public void onResult(int resultCode, Object result) {
        proceed(dataModel);
    }
}
