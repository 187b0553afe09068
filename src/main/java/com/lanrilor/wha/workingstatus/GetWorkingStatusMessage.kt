/*
 * Hub service request that GETs the current user's working status from a fixed path and parses the
 * response body into a WorkingStatus with Gson.
 */
package com.lanrilor.wha.workingstatus

import com.lanrilor.hubservices.HubServiceRequest
import com.lanrilor.hubservices.Method
import com.lanrilor.util.LanriLorLog
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

private const val PATH = "/ws1workflows/api/v1/users/current/working-status"
private const val TAG = "GetWorkingStatusMessage"

internal class GetWorkingStatusMessage(
    private val gson: Gson = Gson()
) : HubServiceRequest<WorkingStatus> {

    override fun method(): Method = Method.GET

    override fun path(): String = PATH

    /**
     * A null body, an empty body and malformed JSON all yield null. A syntax error is logged as a
     * warning instead of propagating.
     */
    override fun processResponse(data: ByteArray?): WorkingStatus? {
        return try {
            data?.let { bytes ->
                if (bytes.isNotEmpty()) {
                    // Kotlin's String(ByteArray) decodes the bytes as UTF-8.
                    gson.fromJson(String(bytes), WorkingStatus::class.java)
                } else {
                    null
                }
            }
        } catch (e: JsonSyntaxException) {
            LanriLorLog.warn(TAG, "Invalid json format in the response", e)
            null
        }
    }
}
