package com.lanrilor.net

import androidx.annotation.Keep

// Data classes for the serialization of App Status V2 API response
@Keep
data class AppStatusV2Response(
    val appaccessstatus: AppStatus,
    val devicestatus: List<DeviceStatus>,
    val authentication: Authentication
)
