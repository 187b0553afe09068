/*
 * Pairs a hub service endpoint configuration with its credentials.
 */
package com.lanrilor.hubservices

import com.lanrilor.hubservices.model.Credentials
import com.lanrilor.hubservices.model.HubServiceConfig

interface ClientConfig {
    val endpoint: HubServiceConfig
    val credentials: Credentials
}
