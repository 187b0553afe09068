/*
 * Moshi adapter that maps WorkHourAccessAction to the JSON strings "allow" and "block".
 */
package com.lanrilor.wha.json.adapters

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import com.vmware.ws1.wha.model.WorkHourAccessAction

class WorkHourAccessActionAdapter {

    @ToJson
    fun toJson(type: WorkHourAccessAction): String {
        return when (type) {
            WorkHourAccessAction.ALLOW -> "allow"
            WorkHourAccessAction.BLOCK -> "block"
            else -> "unknown_action"
        }
    }

    /**
     * Matching is exact and case-sensitive. Any other string, including "unknown_action", yields
     * UNKNOWN instead of an error.
     */
    @FromJson
    fun fromJson(value: String) = when (value) {
        "allow" -> WorkHourAccessAction.ALLOW
        "block" -> WorkHourAccessAction.BLOCK
        else -> WorkHourAccessAction.UNKNOWN
    }
}
