/*
 * Holds the status and reason that Gson parses from the feedback service's JSON reply.
 */
package com.vmware.appsupportkit

import com.google.gson.annotations.SerializedName

data class FeedbackBackendResult(@SerializedName("status") var status: String, @SerializedName("reason") var reason: String)
