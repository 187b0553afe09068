/*
 * Holds the device and server details used to sign OTA token requests. The HMAC is kept as a
 * function, so it is computed only when it is asked for.
 */
package com.lanrilor.hubservices.uem

import com.lanrilor.hubservices.model.DeviceType

internal data class EnrollmentInfo(val serverURL: String,
                                   val groupID: String,
                                   val uuid: String,
                                   val deviceType: DeviceType,
                                   val packageName: String,
                                   val hmac: () -> ByteArray?) {

    /**
     * Invokes the function on every call and caches nothing.
     */
    fun computeHmac(): ByteArray? {
        return hmac.invoke()
    }
}
