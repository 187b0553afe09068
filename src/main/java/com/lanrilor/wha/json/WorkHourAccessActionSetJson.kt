/*
 * Moshi binding for the action set.
 */
package com.lanrilor.wha.json

import com.squareup.moshi.Json
import com.vmware.ws1.wha.model.Actions
import com.vmware.ws1.wha.model.WorkHourAccessAction

/**
 * Equality and hashing use only the app access action.
 */
data class WorkHourAccessActionSetJson (
    @Json(name = "app_access") val appAccessJson: WorkHourAccessAction
) : Actions (appAccessJson)
