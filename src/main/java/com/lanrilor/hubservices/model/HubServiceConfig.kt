/*
 * Bundles an enabled flag with the environment and client info for connecting.
 */
package com.lanrilor.hubservices.model

data class HubServiceConfig(
    val enabled: Boolean,
    val environmentInfo: EnvironmentInfo,
    val clientInfo: ClientInfo
)
