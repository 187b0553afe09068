/*
 * Fetches partner configuration and reports device information for the IxraRiaCommunicator
 * contract, using URLs read from SDK settings and message objects resolved through Koin. The
 * configuration URL comes from the "IxraRiaSettings" bundle. The reporting URL depends on the
 * partner type: a settings value for MICROSOFT, or a path built from the SDK server URL and device
 * id for GOOGLE. Each message is created from Koin with its URL, its request data and the current
 * HMAC token, then sent before its result is read.
 */
package com.lanrilor.ixraria

import com.lanrilor.sdk.context.SDKContext
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel
import com.lanrilor.util.LanriLorLog
import com.vmware.ws1sdkoauthapilib.framework.IxraRiaCommunicator
import kotlin.LazyThreadSafetyMode
import org.koin.core.KoinComponent
import org.koin.core.get
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

class SDKIxraRiaCommunicator : IxraRiaCommunicator, KoinComponent {

    /**
     * Getter re-reads the settings bundle on every access, so changed settings take effect at
     * once; yields null when the key is absent.
     */
    private val complianceConfigurationUrl: String?
        get() = getKoin().get<SDKContext>()
            .getSdkSettings()
            .getFirstBundle("IxraRiaSettings")
            .getString("ComplianceIxraRiaConfigurationUrl", null)

    private fun getReportDeviceInfoUrl(
        partnerType: Int = IxraRiaCommunicator.PartnerType.MICROSOFT.value
    ): String? =
            if (partnerType == IxraRiaCommunicator.PartnerType.MICROSOFT.value) {
                getKoin().get<SDKContext>()
                    .getSdkSettings()
                    .getFirstBundle("IxraRiaSettings")
                    .getString("ComplianceIxraRiaReportingUrl", null)
            } else if (partnerType == IxraRiaCommunicator.PartnerType.GOOGLE.value) {
                var serverUrl = getKoin().get<SDKDataModel>()
                    .serverUrl

                // Device identifier registered in Koin under the "udid" qualifier
                val udid: String by lazy(LazyThreadSafetyMode.NONE) {
                    getKoin().get<String>(named("udid"))
                }

                if (!serverUrl.startsWith("http") &&
                    !serverUrl.startsWith("https")
                ) {
                    serverUrl = "https://" + serverUrl
                }
                var path = "/devices/"
                path += udid
                path += "/ixraria/deviceinformation"
                serverUrl + path
            } else {
                // Any other partner type has no reporting URL, so reportDeviceID returns false for
                // it without sending.
                null
            }

    /**
     * Relies on the default argument, so only the MICROSOFT reporting URL is checked here.
     */
    override fun isAvailable(): Boolean =
        complianceConfigurationUrl != null && getReportDeviceInfoUrl() != null

    override fun getPartnerPairForType(partnerType: String): Pair<Int, String>? {
        // Returns null without making any request when no configuration URL is set.
        val configUrl = complianceConfigurationUrl ?: return null
        val dataModel = getKoin().get<SDKDataModel>()

        val fetchConfigurationMessage = getKoin().get<FetchConfigurationMessage> {
                parametersOf(configUrl, partnerType, dataModel.getHmacToken())
            }

        // send() must run first, because the status code and body are read from the completed
        // exchange.
        fetchConfigurationMessage.send()

        return Pair(
            fetchConfigurationMessage.getResponseStatusCode(),
            fetchConfigurationMessage.getResponseBody()
        )
    }

    override fun reportDeviceID(payload: String, partnerType: Int): Boolean {
        val reportUrl = getReportDeviceInfoUrl(partnerType) ?: return false
        val dataModel = getKoin().get<SDKDataModel>()

        val reportDeviceInfoMessage = getKoin().get<ReportDeviceInfoMessage> {
                parametersOf(reportUrl, payload, dataModel.getHmacToken())
            }

        reportDeviceInfoMessage.send()
        LanriLorLog.debug(TAG, "Report Device Info succeeded: ${reportDeviceInfoMessage.isSuccessful()}")

        return reportDeviceInfoMessage.isSuccessful()
    }

    companion object {
        private const val TAG = "IxraRiaCommunicator"
    }
}
