/*
 * V1 app status reply as Gson reads it, where appstatus is an AppStatus position.
 */
package com.lanrilor.net

import androidx.annotation.Keep

@Keep
data class AppStatusV1Response(
    val appstatus: Int,
    val devicestatus: List<DeviceStatus>,
    val authentication: Authentication,
    val isappassigned: Boolean
)
