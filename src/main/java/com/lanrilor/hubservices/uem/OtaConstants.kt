/*
 * Log tag and server path shared by the OTA request message.
 */
package com.lanrilor.hubservices.uem

internal const val tag = "OTARequestMessage"
internal const val otaPath = "/deviceservices/AuthorizationTokens/DeviceOta"
