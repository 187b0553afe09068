/*
 * Holds one device setting name with its string value, and @Keep stops code shrinking from
 * renaming it.
 */
package com.lanrilor.net

import androidx.annotation.Keep

@Keep
data class DeviceStatus(
    val setting: String,
    val value: String
)
