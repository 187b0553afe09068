/*
 * Reports the device manufacturer string held by Android's Build.MANUFACTURER.
 */
package com.lanrilor.util

import android.os.Build

class DeviceInfo {

    fun getManufacturer(): String {
        return Build.MANUFACTURER
    }
}
