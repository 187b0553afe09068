/*
 * Stores compliance results in a private SharedPreferences file and posts compliance reports to
 * the console. isValidPayload reads the reporting endpoint from the OnDeviceCompliancePolicies
 * bundle, signs the report with the HMAC token and records the send time. It treats only HTTP 201
 * as success. On 400, 412 or 500 it asks ComplianceSettingsHelper to reload policies, counting
 * attempts in retryCount, which a 201 resets. encrypt and decrypt work only once the SDK context
 * has left IDLE.
 */
package com.lanrilor.core.compliance

import android.content.Context
import android.content.SharedPreferences
import com.lanrilor.crypto.EncodingUtils
import com.lanrilor.sdk.context.SDKContext
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel
import com.lanrilor.util.LanriLorLog
import java.net.HttpURLConnection
import org.koin.core.KoinComponent
import org.koin.core.get
import org.koin.core.inject
import org.koin.core.parameter.parametersOf

/**
 * Holder for data that's related to reporting.
 */
class AWReportingConfig: ComplianceStore, KoinComponent {
    companion object {
        private const val RELOAD_POLICY_MAX_ATTEMPTS = 3
        private const val PREFERENCES_FILENAME = "AWSDKComplianceResults"
    }

    private val context by inject<Context>()
    private val sdkContext by inject<SDKContext>()
    private val complianceHelper by inject<ComplianceSettingsHelper>()
    override val preferences: SharedPreferences  = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE)

    private val sdkDataModel by inject<SDKDataModel>()
    /**
     * Counts reload attempts across calls on this instance. With a maximum of 3, the first three
     * error responses each trigger a reload and the fourth only logs a warning, until a 201 sets
     * the count back to 0.
     */
    private var retryCount = 0

    /**
     * Reports false while the SDK is IDLE, which makes encrypt and decrypt return null.
     */
    override fun isEncrypted(): Boolean = sdkContext.getState() != SDKContext.State.IDLE


    override fun isValidPayload(payload: String): Boolean {
        val endpoint =
            sdkContext.sdkSettings.getFirstBundle("OnDeviceCompliancePolicies")
                .getString("SdkComplianceReportingEndpoint", null)
        if (endpoint != null) {
            val sessionKey = sdkDataModel.getHmacToken()

            // Without an HMAC token the report is not sent and the payload counts as invalid.
            if(sessionKey == null)
                return false

            val complianceMsg = get<ComplianceReportMessage> { parametersOf(endpoint, sessionKey, payload) }.also { it.send() }

            LanriLorLog.info("AWReportingConfig", "Compliance reporting response: ${complianceMsg.responseStatusCode}")
            sdkContext.consolePreferences.edit()
                .putLong("compliance_report_time", System.currentTimeMillis()).apply()

            // Reload compliance policies on an error response, up to RELOAD_POLICY_MAX_ATTEMPTS times
            when (complianceMsg.responseStatusCode) {
                HttpURLConnection.HTTP_BAD_REQUEST,
                HttpURLConnection.HTTP_PRECON_FAILED,
                HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                    if(++retryCount <= RELOAD_POLICY_MAX_ATTEMPTS) {
                        complianceHelper.fetchComplianceSettingsAndExecute()
                    }
                    else {
                        LanriLorLog.warn("AWReportingConfig","Outdated policy status received from console but max retry attempts has been reached. Kill and relaunch the app")
                    }
                }

                // reset the retry counter
                HttpURLConnection.HTTP_CREATED -> retryCount = 0
            }
            return complianceMsg.responseStatusCode == HttpURLConnection.HTTP_CREATED
        }
        return false
    }

    /**
     * Encrypts the UTF-8 bytes and encodes the result with EncodingUtils. A blank payload, an IDLE
     * state or a missing crypto provider gives null.
     */
    override fun encrypt(payload: String): String? =
        if (isEncrypted() && payload.isNotBlank()) sdkContext.cryptoProvider?.encryptBytes(
            payload.toByteArray(charset = Charsets.UTF_8))?.let { EncodingUtils.encode(it) }
        else null

    override fun decrypt(encryptedPayload: String): String? =
        if (isEncrypted() && encryptedPayload.isNotBlank()) sdkContext.cryptoProvider?.decryptBytes2(EncodingUtils.decode(encryptedPayload))
            ?.let{ String(it, Charsets.UTF_8)}
        else null
}
