/*
 * Shared log tag for the hub service client's debug and warning output.
 */
package com.lanrilor.hubservices.client

internal object ClientLogTag {
    const val TAG = "DefaultHubServiceClient"
}
