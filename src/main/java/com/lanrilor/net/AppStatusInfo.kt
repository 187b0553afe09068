/*
 * Turns a parsed app status response of either protocol version into one flat set of read-only
 * fields. Each constructor takes one response type, records which version it came from, copies the
 * app status and authentication, then walks the optional list of device settings and fills the
 * matching fields. A field keeps its default when its setting is absent or the list is null, and
 * only the constructors can change it.
 */
package com.lanrilor.net

import androidx.annotation.Keep
import com.lanrilor.util.LanriLorLog

@Keep
class AppStatusInfo {
    var appStatus: AppStatus = AppStatus.Unknown
        private set
    /**
     * Stays the empty string unless a usercontextid setting is present.
     */
    var userContextId: String = ""
        private set
    var deviceEnrollmentStatus: EnrollmentStatus = EnrollmentStatus.Unknown
        private set
    var sharedDeviceStatus: SharedDeviceStatus = SharedDeviceStatus.NotAvailable
        private set
    /**
     * Filled from the ismanaged setting via Kotlin's toBoolean, so only a value equal to true,
     * ignoring case, gives true; anything else, including a malformed value, gives false.
     */
    var isManaged: Boolean = false
        private set
    var isDeviceStagingEnabled = false
        private set

    val version: Version
    val authentication: Authentication

    /**
     * Setting names are matched exactly and case-sensitively against these lowercase keys, and a
     * setting with any other name is skipped without error.
     */
    private val IS_MANAGED = "ismanaged"
    private val ENROLLMENT_STATUS = "enrollmentstatus"
    private val SHARED_DEVICE_STATUS = "shareddevicestatus"
    private val USER_CONTEXT_ID = "usercontextid"
    private val IS_DEVICE_STAGING_ENABLED = "isdevicestagingenabled"

    constructor(v1Response: AppStatusV1Response) {
        LanriLorLog.info("AppStatusMessage", "v1Response is $v1Response")
        version = Version.V1
        // The V1 status arrives as a raw value that AppStatus.getStatus maps to the enum, whereas
        // the V2 constructor receives it already typed.
        appStatus = AppStatus.getStatus(v1Response.appstatus)
        authentication = v1Response.authentication

        // If a setting appears more than once, the last occurrence wins, because each match simply
        // overwrites the field.
        v1Response.devicestatus?.forEach {
            when {
                it.setting == USER_CONTEXT_ID -> {
                    userContextId = it.value
                }
                it.setting == IS_MANAGED -> {
                    isManaged = it.value.toBoolean()
                }
                it.setting == IS_DEVICE_STAGING_ENABLED -> {
                    isDeviceStagingEnabled = it.value.toBoolean()
                }
                it.setting == ENROLLMENT_STATUS -> {
                    deviceEnrollmentStatus = EnrollmentStatus.getStatus(it.value)
                }

                it.setting == SHARED_DEVICE_STATUS -> {
                    sharedDeviceStatus = SharedDeviceStatus.getStatus(it.value)
                }
            }
        }
    }

    constructor(v2Response: AppStatusV2Response) {
        LanriLorLog.info("AppStatusMessage", "v2Response is $v2Response")
        version = Version.V2
        // A missing appaccessstatus in the V2 body leaves appStatus as Unknown rather than null.
        appStatus = v2Response.appaccessstatus ?: AppStatus.Unknown
        authentication = v2Response.authentication
        v2Response.devicestatus?.forEach {
            when {
                it.setting == USER_CONTEXT_ID -> {
                    userContextId = it.value
                }
                it.setting == IS_MANAGED -> {
                    isManaged = it.value.toBoolean()
                }
                it.setting == IS_DEVICE_STAGING_ENABLED -> {
                    isDeviceStagingEnabled = it.value.toBoolean()
                }
                it.setting == ENROLLMENT_STATUS -> {
                    deviceEnrollmentStatus = EnrollmentStatus.getStatus(it.value)
                }
                it.setting == SHARED_DEVICE_STATUS -> {
                    // Unlike V1, valueOf throws IllegalArgumentException for an unmatched name;
                    // such a value is ignored and the current status is kept.
                    try {
                        // The value must match an enum constant's name with the same spelling and
                        // case.
                        sharedDeviceStatus = SharedDeviceStatus.valueOf(it.value)
                    } catch (e: IllegalArgumentException) {
                        LanriLorLog.info("AppStatusMessage", "unrecognised shared device status ${it.value}")
                    }
                }

            }
        }
    }

    /**
     * Leaves out userContextId, sharedDeviceStatus, isDeviceStagingEnabled and authentication.
     */
    override fun toString(): String {
        return "AppStatus Version = $version Enrollmentstatus = $deviceEnrollmentStatus AppStatus = $appStatus isManaged= $isManaged"
    }
}
