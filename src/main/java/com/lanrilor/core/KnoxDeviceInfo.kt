package com.lanrilor.core

import android.content.Context
import android.os.Build
import com.lanrilor.util.LanriLorLog
import java.lang.reflect.InvocationTargetException

/**
 * TAG to LOG
 */
private const val TAG = "KnoxInfo"

/**
 * Constant which represent the invalid knox API level.
 */
private const val INVALID_API_LEVEL = -1

class KnoxDeviceInfo(val context: Context, ) {

    /**
     * Method to get Knox API level
     * @return  during failure -1
     * @return Knox API level.
     */
    private fun getApiLevelOrDefault(): Int {
        var errorText = "Error invoking getAPILevel method"
        var exception: Exception? = null
        try {
            val apiLevelOrDefault = getKnoxApiLevel()
            LanriLorLog.debug(TAG, "getAPILevel : $apiLevelOrDefault")
            return apiLevelOrDefault

        } catch (ex: ClassNotFoundException) {
            errorText = "EnterpriseDeviceManager not found"
            exception = ex
        } catch (ex: NoSuchMethodException) {
            errorText = "getAPILevel not found"
            exception = ex
        } catch (ex: SecurityException) {
            errorText = "SecurityException thrown while accessing getAPILevel"
            exception = ex
        } catch (ex: Exception) {
            exception = ex
        }

        LanriLorLog.error(TAG, errorText, exception)
        return INVALID_API_LEVEL
    }

    /**
     * Method to get Knox API level which get called through reflection which will throw exceptions
     * @return  API level.
     */
    @Throws(
        ClassNotFoundException::class,
        NoSuchMethodException::class,
        SecurityException::class,
        IllegalAccessException::class,
        IllegalArgumentException::class,
        InvocationTargetException::class
    )
    /**
     * Throws on any reflection failure; callers that need a fallback value should use
     * getApiLevelOrDefault.
     */
    fun getKnoxApiLevel(): Int {
        val method = Class.forName("com.samsung.android.knox.EnterpriseDeviceManager")
            .getMethod("getAPILevel")
        // getAPILevel is looked up with getMethod and called with the Method object as receiver; a
        // static method ignores its receiver.
        return method.invoke(method) as Int
    }

    /**
     * Checks if the Knox framework is available on the device
     * @return true if Knox is available
     */
    fun isKnoxSupported(): Boolean {
        // From Android Q, support is decided by whether the Knox API level can be read; earlier
        // releases rely only on the absence of the lite system feature.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            INVALID_API_LEVEL != getApiLevelOrDefault()
        } else {
            !context.packageManager.hasSystemFeature("com.samsung.feature.samsung_experience_mobile_lite")
        }
    }
}
