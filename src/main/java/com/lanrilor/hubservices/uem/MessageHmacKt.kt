/*
 * Puts an HMAC header on any BaseMessage, built from the enrollment's computed HMAC bytes, package
 * name and device UUID.
 */
package com.lanrilor.hubservices.uem

import com.lanrilor.net.BaseMessage
import com.lanrilor.net.HMACHeader

internal fun BaseMessage.setHMAC(enrollmentInfo: EnrollmentInfo) {
    setHMACHeader(HMACHeader.Builder()
            .withData(enrollmentInfo.computeHmac())
            .withField0(enrollmentInfo.packageName)
            .withField4(enrollmentInfo.uuid)
            .build())
}
