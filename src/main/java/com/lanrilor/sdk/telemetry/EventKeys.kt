package com.lanrilor.sdk.telemetry

/**
 * Provides constant values for keys that identify operational data fields shared by all events.
 */
object EventKeys {
    const val EVENT_NAME = "eventName"
    const val APP_PACKAGE_NAME = "appPackageName"
    const val APP_NAME = "appName"
    const val APP_VERSION = "appVersion"
    const val APP_BUILD_NUM = "appBuildNum"
    const val CLIENT_SDK_VERSION = "clientSDKVersion"
}
