/*
 * Decides whether the device and this app are still enrolled and, if not, returns a NON_COMPLIANT
 * result asking for a WIPE or a WIPE_APP_DATA action. runTask only contacts the server when a
 * device uid is saved, a server URL is set and the network is connected. It fetches both the
 * enrollment status and the app status, logs and reports any disagreement between them, and passes
 * the enrollment status to OperationalDataInitializer. Only then does it pick a result. The
 * SDKDataModel holding the server URL is obtained from Koin through get().
 */
package com.lanrilor.core.compliance.policy

import android.text.TextUtils
import com.lanrilor.app.ComponentMarker
import com.lanrilor.core.LanriLorDevice
import com.lanrilor.core.R as AwResources
import com.lanrilor.core.compliance.ComplianceAction
import com.lanrilor.core.compliance.ComplianceStatus
import com.lanrilor.core.compliance.ComplianceTask
import com.lanrilor.core.compliance.ComplianceTaskResult
import com.lanrilor.login.OperationalDataInitializer
import com.lanrilor.net.AppStatus
import com.lanrilor.net.EnrollmentStatus
import com.lanrilor.net.MDMStatusV1Message
import com.lanrilor.sdk.configuration.AppStatusHelper
import com.lanrilor.sdk.configuration.EnrollmentStatusUtil
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel
import com.lanrilor.sdk.shareddevice.ClearReasonCode
import com.lanrilor.storage.PreferenceErrorListener.PreferenceErrorCode
import com.lanrilor.util.LanriLorLog
import com.lanrilor.util.NetworkUtils
import com.lanrilor.util.ReportAdapterUtil
import org.koin.core.KoinComponent
import org.koin.core.get

@ComponentMarker
class EnrollmentStatusTask : ComplianceTask(), KoinComponent {
    override val taskName: String = TASK_NAME
    override fun runTask(): ComplianceTaskResult {
        val serverUrl = get<SDKDataModel>().serverUrl
        if (!TextUtils.isEmpty(LanriLorDevice.getSavedDeviceUid(context)) && !TextUtils.isEmpty(serverUrl) && NetworkUtils.isNetworkConnected(context)) {
            val statusResponse = EnrollmentStatusUtil.fetchEnrollmentStatus("", serverUrl, context)
            val appStatusResponse = AppStatusHelper.fetchAppStatus()

            // The two statuses are different enum types, so they are compared by name. A null on
            // one side against a value on the other counts as a mismatch, while two nulls agree. A
            // mismatch is only logged and reported and does not change the result.
            if (statusResponse?.enrollmentStatus?.name != appStatusResponse?.deviceEnrollmentStatus?.name) {
                val message = "Different Response DeviceStatus Response: $statusResponse and AppStatusResponse: $appStatusResponse Server url: $serverUrl"
                LanriLorLog.debug(TASK_NAME, message)
                ReportAdapterUtil.reportPreferenceError(context, PreferenceErrorCode.APP_STATUS_ENDPOINT, message)
            }
            OperationalDataInitializer.updateEnrollmentStatus(statusResponse.enrollmentStatus)
            // A wipe needs two things: the fetched status must be UnEnrolled or DeviceNotFound,
            // and a second check by isDeviceEnrolled must return false. If that check still
            // reports the device as enrolled, control falls through to the app status branch.
            if ((statusResponse.enrollmentStatus === MDMStatusV1Message.Response.EnrollmentStatus.UnEnrolled || statusResponse.enrollmentStatus === MDMStatusV1Message.Response.EnrollmentStatus.DeviceNotFound) && !EnrollmentStatusUtil.isDeviceEnrolled("", serverUrl, context)) {
                LanriLorLog.debug(TASK_NAME, "Device record state: " + statusResponse.enrollmentStatus + ". Server url: " + serverUrl + " Action: Wipe")
                ReportAdapterUtil.reportPreferenceEvent(context, PreferenceErrorCode.APP_STATUS_ENDPOINT, "Device record state: " + statusResponse.enrollmentStatus + ". Server url: " + serverUrl)
                return ComplianceTaskResult(ComplianceStatus.NON_COMPLIANT, null, taskName, ComplianceAction.WIPE, ClearReasonCode.APP_STATUS_ENDPOINT)
            } else if (appStatusResponse != null && AppStatusHelper.isAppStatusEnabled() && (appStatusResponse.appStatus === AppStatus.AppNotSupported || appStatusResponse.appStatus === AppStatus.Unknown && appStatusResponse.deviceEnrollmentStatus === EnrollmentStatus.DeviceNotFound)) {
                LanriLorLog.debug(TASK_NAME, "This app is no longer assigned to your device")
                ReportAdapterUtil.reportPreferenceEvent(context, PreferenceErrorCode.APP_STATUS_ENDPOINT, "App Status: " + appStatusResponse.appStatus + ". Server url: " + serverUrl)
                return ComplianceTaskResult(ComplianceStatus.NON_COMPLIANT, context.getString(AwResources.string.awsdk_app_not_supported), taskName, ComplianceAction.WIPE_APP_DATA, ClearReasonCode.APP_NOT_SUPPORTED)
            }
        }
        return provideSuccessResult()
    }

    companion object {

        const val TASK_NAME: String = "EnrollmentStatusTask"
    }

}
