/*
 * Each read of bytes sends a new OTA request and returns the token as UTF-8 bytes, or null when no
 * response was parsed.
 */
package com.lanrilor.hubservices.uem

import com.lanrilor.hubservices.model.Credentials

internal class OTACredentials(private val enrollmentInfo: EnrollmentInfo) : Credentials.ByteCredentials() {
    override val bytes: ByteArray?
        get() = OTARequestMessage(enrollmentInfo)
            .apply { send() }.response?.getTokenString()?.toByteArray()
}
