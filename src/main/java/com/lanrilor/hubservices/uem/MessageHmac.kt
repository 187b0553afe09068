/*
 * Attaches an HMAC header to a message, built from the enrollment's computed HMAC, its package
 * name as group id, and its uuid.
 */
package com.lanrilor.hubservices.uem

import com.lanrilor.net.BaseMessage
import com.lanrilor.net.HMACHeader

internal fun BaseMessage.setHMAC(enrollmentInfo: EnrollmentInfo) {
    setHMACHeader(HMACHeader.Builder()
            .withData(enrollmentInfo.computeHmac())
            .withGroupId(enrollmentInfo.packageName)
            .withField4(enrollmentInfo.uuid)
            .build())
}
