/*
 * A fixed set of five app data categories, declared as plain enum constants.
 */
package com.lanrilor.privacy.datamodels

enum class AWPrivacyAppDataType {
    APP_DATA_DEVICE_HARDWARE,
    APP_DATA_USER_INFORMATION,
    APP_DATA_NOTIFICATIONS,
    APP_DATA_APP_INFORMATION,
    APP_DATA_DIAGNOSTICS
}
