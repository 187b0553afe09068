/*
 * Answers read-only settings queries for a fixed set of product, device and platform attribute
 * keys. Each override does nothing when its Context is null; otherwise it writes a Value result,
 * an unmodified result or an error into that context. count and exists share isSupportedKey, so
 * they agree with the keys that get answers. get calls the matching AppInfo or DeviceInfo getter
 * on each request.
 */
package com.vmware.xsw.settings.providers

import com.vmware.xsw.settings.Value
import com.vmware.xsw.settings.providers.systeminfo.AppInfo
import com.vmware.xsw.settings.providers.systeminfo.DeviceInfo

open class AttributesProvider(ctx: android.content.Context) : BaseProvider() {

    // Variables for the product/process.
    private val productInfo = AppInfo(ctx)

    // Variables for the device.
    private val deviceInfo = DeviceInfo(ctx)

    /**
     * Keys answered by get, so count and exists report each of them as present.
     */
    private fun isSupportedKey(keyName: String): Boolean {
        // This list must stay in step with the branches in get; a key added only to get would make
        // count report 0 and exists report false for it.
        return when (keyName) {
            "product.id",
            "product.name",
            "product.version",
            "product.version.build",
            "device.model",
            "device.manufacturer",
            "device.uuid",
            "platform.name",
            "platform.version",
            "platform.version.build", -> true
            else -> false
        }
    }

    override fun count(context: Context?) {
        context?.run {
            // The count for a key is only ever 0 or 1, e.g. "device.model" gives 1 and
            // "device.serial" gives 0.
            if (isSupportedKey(keyName)) {
                setResult(Value.createWithInt(1))
            } else {
                setResult(Value.createWithInt(0))
            }
        }
    }

    override fun custom(context: Context?) {
        context?.run {
            // Every command is ignored, and the result is left unmodified.
            setUnmodifiedResult()
        }
    }

    override fun exists(context: Context?) {
        context?.run {
            setResult(Value.createWithBool(isSupportedKey(keyName)))
        }
    }

    override fun get(context: Context?) {
        context?.run {
            // Any key not matched below falls to the else branch, which sets an error in the
            // attributes domain instead of a result.
            when (keyName) {
                "product.id" -> {
                    setResult(Value.createWithString(productInfo.getPackageName()))
                }
                "product.name" -> {
                    setResult(Value.createWithString(productInfo.getAppName()))
                }
                "product.version" -> {
                    setResult(Value.createWithString(productInfo.getVersionName()))
                }
                "product.version.build" -> {
                    setResult(Value.createWithString(productInfo.getVersionCode()))
                }
                "device.model" -> {
                    setResult(Value.createWithString(deviceInfo.getModel()))
                }
                "device.manufacturer" -> {
                    setResult(Value.createWithString(deviceInfo.getManufacturer()))
                }
                "device.uuid" -> {
                    setResult(Value.createWithString(deviceInfo.getUuid()))
                }
                "platform.name" -> {
                    setResult(Value.createWithString(deviceInfo.getPlatformName()))
                }
                "platform.version" -> {
                    setResult(Value.createWithString(deviceInfo.getOsVersion()))
                }
                "platform.version.build" -> {
                    // The build entry reports the device fingerprint string.
                    setResult(Value.createWithString(deviceInfo.getFingerprint()))
                }
                else -> setError(900501, "com.vmware.xsw.settings.attributes",
                    "Attributes provider get key not supported: $keyName")
            }
        }
    }

    override fun remove(context: Context?) {
        context?.run {
            // Nothing is deleted, since the attributes come from the app and device.
            setUnmodifiedResult()
        }
    }

    override fun set(context: Context?) {
        context?.run {
            // Every write is rejected with an error, whatever value the context carries.
            setError(900504, "com.vmware.xsw.settings.attributes", "Attribute provide is read only, set operations not supported")
        }
    }
}
