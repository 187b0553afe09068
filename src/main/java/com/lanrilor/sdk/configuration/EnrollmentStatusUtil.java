package com.lanrilor.sdk.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.core.Preconditions;
import com.lanrilor.net.MDMStatusV1Message;
import com.lanrilor.sdk.SDKManager;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.storage.PreferenceErrorListener;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.ReportAdapterUtil;

import java.net.MalformedURLException;

import org.koin.java.KoinJavaComponent;

import org.koin.core.parameter.DefinitionParametersKt;

/**
 * A util class to hold methods for fetching MDM enrollment info
 *
 */

public final class EnrollmentStatusUtil {
    private static final String ANDROID_AGENT_PACKAGE = "com.lanrilor.androidagent";
    private static final String TAG = "EnrollmentStatusUtil";

    private EnrollmentStatusUtil(){}

    /**
     * Send HTTP Request to server to get enrollment status
     *
     * @param alternateUrl The server url to send the message to.
     * @param bundleId The bundle ID of the app.
     *
     * @return the server response object containing enrollment details
     */
    @WorkerThread
    public static MDMStatusV1Message.Response fetchEnrollmentStatus(String alternateUrl, String bundleId, Context context) {
        String deviceUid = LanriLorDevice.getAwDeviceUid(context);
        // The message comes from the dependency container, built with URL, device UID and bundle
        // ID.
        MDMStatusV1Message messageObject = KoinJavaComponent.get(MDMStatusV1Message.class, null, () -> DefinitionParametersKt.parametersOf(alternateUrl, deviceUid, bundleId));
        try {
            messageObject.send();
        } catch (MalformedURLException exception) {
            throw new IllegalArgumentException("could not call mdm status", exception);
        }

        // A 500 sets a lasting flag in console preferences; nothing in this method clears it.
        if (messageObject.getResponseStatusCode() == 500) {
            final SharedPreferences prefs = SDKContextHolder.getInstance().getConsolePreferences();
            prefs.edit().putBoolean("MDMEnrollmentInternalServerError", true).apply();
        }

        return messageObject.getResponse();
    }

    /**
     * Send HTTP Request to server to get enrollment status and report a preference error
     * if the server responds with not enrolled.
     *
     * @param alternateUrl The server url to send the message to.
     * @param bundleId The bundle ID of the app.
     *
     * @return true if the device/user is enrolled
     */
    @WorkerThread
    public static boolean isDeviceEnrolled(@NonNull String alternateUrl, @NonNull String bundleId, @NonNull Context context) {
        Preconditions.requireNonNull(context);
        MDMStatusV1Message.Response response = fetchEnrollmentStatus(alternateUrl, bundleId, context);

        MDMStatusV1Message.Response.EnrollmentStatus enrollmentStatus = response.enrollmentStatus;

        // do another quick check to make sure the result is correct only if the app is not running in the androidagent container
        if (enrollmentStatus == MDMStatusV1Message.Response.EnrollmentStatus.DeviceNotFound &&
                !SDKManager.isEnrolledAnchorAppPackage(context, ANDROID_AGENT_PACKAGE)) {
            LanriLorLog.info("SDKClearApp", "app status endpoint return = 200 + empty checking again");
            response = fetchEnrollmentStatus(alternateUrl, bundleId, context);
            LanriLorLog.info("SDKClearApp", "app status endpoint return second check returns = " + response.enrollmentStatus);
        }

        enrollmentStatus = response.enrollmentStatus;

        // Any status other than UnEnrolled or DeviceNotFound, including unknown ones, counts as
        // enrolled.
        boolean isEnrolled = enrollmentStatus != MDMStatusV1Message.Response.EnrollmentStatus.UnEnrolled &&
                enrollmentStatus != MDMStatusV1Message.Response.EnrollmentStatus.DeviceNotFound;

        LanriLorLog.info(TAG, "EnrollmentStatus returned by status endpoint: " + response.enrollmentStatus);
        if (!isEnrolled) {
            SharedPreferences prefs = SDKContextHolder.getInstance().getConsolePreferences();
            // The report includes the stored host and group ID, or empty strings when they are
            // absent.
            ReportAdapterUtil.reportPreferenceError(context, PreferenceErrorListener.PreferenceErrorCode.APP_STATUS_ENDPOINT,
                    String.format("Enrollment status: %s, server url: %s, group id: %s",
                            response, prefs.getString("host", ""),
                            prefs.getString("groupId", "")));
        }

        LanriLorLog.info("SDKClearApp", "isDeviceEnrolled = " + isEnrolled);
        return isEnrolled;
    }

}
