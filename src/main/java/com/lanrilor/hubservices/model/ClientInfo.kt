/*
 * Identifies the calling app and its device to the hub client.
 */
package com.lanrilor.hubservices.model

data class ClientInfo(
    val uuid: String,
    val deviceType: DeviceType,
    val packageName: String
)
