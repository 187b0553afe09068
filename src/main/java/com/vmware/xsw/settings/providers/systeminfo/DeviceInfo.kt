/*
 * Reports device and OS details read directly from android.os.Build and the ANDROID_ID secure
 * setting, on each call and without caching.
 */
package com.vmware.xsw.settings.providers.systeminfo

import android.content.Context
import android.os.Build
import android.provider.Settings

/**
 * Device information that is gathered from the Android device
 */
internal class DeviceInfo( private val context: Context) {

    /**
     * The test is case-sensitive. Manufacturer "Acme" with model "X1" gives "Acme  X1", with two
     * spaces; model "Acme X1" already contains it and is returned as is.
     */
    fun getDeviceDescription(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return if (!model.contains(manufacturer))
            "${manufacturer}  $model"
        else
            model
    }

    /**
     * The device's ANDROID_ID; "Unknown" when the platform gives none.
     */
    fun getUuid(): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: getUnknownValue()

    fun getManufacturer(): String = Build.MANUFACTURER

    fun getModel(): String = Build.MODEL

    fun getFingerprint(): String = Build.FINGERPRINT

    fun getOsVersion(): String = Build.VERSION.RELEASE

    fun getPlatformName(): String = "Android"

    fun getUnknownValue(): String = "Unknown"
}
