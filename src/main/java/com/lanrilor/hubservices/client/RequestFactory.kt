/*
 * Turns a hub service request into a sendable message for a given server environment.
 */
package com.lanrilor.hubservices.client

import com.lanrilor.hubservices.HubServiceRequest
import com.lanrilor.hubservices.model.EnvironmentInfo

interface RequestFactory {
    fun <O> createRequest(environmentInfo: EnvironmentInfo, request: HubServiceRequest<O>): HubRequest<O>
}
