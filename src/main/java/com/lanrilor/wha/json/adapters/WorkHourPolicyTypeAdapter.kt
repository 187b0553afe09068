/*
 * Moshi adapter that maps WorkHourPolicyType to the policy's source string: CLOCK_IN pairs with
 * "hub_services" and SCHEDULE with "uem".
 */
package com.lanrilor.wha.json.adapters

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import com.vmware.ws1.wha.worker.WorkHourPolicyType

class WorkHourPolicyTypeAdapter {

    @ToJson
    fun toJson(type: WorkHourPolicyType): String = when (type){
        WorkHourPolicyType.CLOCK_IN -> HUB_SERVICES
        WorkHourPolicyType.SCHEDULE -> UEM
        else -> UNKNOWN_SOURCE
    }

    @FromJson
    fun fromJson (value: String) = when(value){
        HUB_SERVICES -> WorkHourPolicyType.CLOCK_IN
        // Two source strings collapse into SCHEDULE, so a value read from UEM_CUSTOM_PAYLOAD is
        // written back as "uem" rather than its original string.
        UEM, UEM_CUSTOM_PAYLOAD -> WorkHourPolicyType.SCHEDULE
        else -> WorkHourPolicyType.UNKNOWN
    }

    companion object{

        const val HUB_SERVICES = "hub_services"
        const val UEM = "uem"
        const val UEM_CUSTOM_PAYLOAD = "uem_sdk_profile_custom_payload"

        const val UNKNOWN_SOURCE = "unknown_source"
    }
}
