/*
 * Supplies hub-service settings from SDK session state. Endpoint and credentials are rebuilt on
 * every access, so they follow the current session store and console preferences. Credentials
 * fetch a token through an OTA request signed with the session's HMAC token.
 */
package com.lanrilor.hubservices.uem

import com.lanrilor.core.LanriLorDevice
import com.lanrilor.hubservices.ClientConfig
import com.lanrilor.hubservices.model.ClientInfo
import com.lanrilor.hubservices.model.Credentials
import com.lanrilor.hubservices.model.DeviceType
import com.lanrilor.hubservices.model.EnvironmentInfo
import com.lanrilor.hubservices.model.HubServiceConfig
import com.lanrilor.sdk.context.SDKContext
import com.lanrilor.sdk.context.SessionStore

class UemEnvironmentProvider(private val sdkContext: SDKContext) : ClientConfig {

    private var securityContext: SessionStore = sdkContext.sessionStore

    private fun buildEnrollmentInfo(): EnrollmentInfo {
        // The stored server URL is passed as the server URL field of EnrollmentInfo.
        val serverUrl = securityContext.serverUrl
        val groupId = securityContext.groupId
        val deviceUuid = LanriLorDevice.getAwDeviceUid(sdkContext.getContext())
        val deviceType = DeviceType.ANDROID
        val packageName = sdkContext.getContext().packageName

        // The lambda reads the HMAC token only when computeHmac runs, not when the info is built.
        return EnrollmentInfo(serverUrl, groupId, deviceUuid, deviceType, packageName) {
            securityContext.getHmacToken()
        }
    }

    private fun buildDeviceInfo(): ClientInfo {
        // Only the UUID, device type and package name are taken from the enrollment info.
        val enrollmentInfo = buildEnrollmentInfo()
        return ClientInfo(enrollmentInfo.uuid, enrollmentInfo.deviceType, enrollmentInfo.packageName)
    }

    private fun buildEnvironmentInfo(): EnvironmentInfo =
            EnvironmentInfo(sdkContext.getConsolePreferences().getString("greenBoxServerUrl", "")!!)

    override val endpoint: HubServiceConfig get() {
        val environmentInfo = buildEnvironmentInfo()
        // True exactly when the greenBoxServerUrl console preference holds a non-empty value.
        val isDevEnvironment = environmentInfo.serverURL.isNotEmpty()
        val deviceInfo = buildDeviceInfo()
        return HubServiceConfig(
                isDevEnvironment,
                environmentInfo,
                deviceInfo
        )
    }

    /**
     * Each access creates a new OTACredentials, so every read of its bytes sends a fresh request.
     */
    override val credentials: Credentials get() = OTACredentials(buildEnrollmentInfo())
}
