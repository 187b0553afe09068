package com.lanrilor.hubservices.uem

import com.lanrilor.net.BaseMessage
import com.lanrilor.net.HMACHeader

/**
 * Replaces any earlier HMAC header; the data is computed again on every call.
 */
internal fun BaseMessage.setHMAC(enrollmentInfo: EnrollmentInfo) {
    hmacHeader = HMACHeader.Builder()
            .withData(enrollmentInfo.computeHmac())
            .withPackageName(enrollmentInfo.packageName)
            .withDeviceUid(enrollmentInfo.uuid)
            .build()
}
