/*
 * Works out which device maker a device comes from, and whether that maker's management interfaces
 * are present, returning a LanriLorEnum.OemId or a lowercase label for it. detectOemId reads the
 * manufacturer from the Koin-provided DeviceInfo and matches it by substring in a fixed order. It
 * then confirms many makers by probing for their classes through ClassLookup, or by checking Build
 * model, product and SDK values. The Amazon branch relies on isLegacyFireOs, which compares the
 * Fire OS build property, read through reflection, against a minimum version. The class has no
 * fields, so getOemName runs detectOemId afresh on every call.
 */
package com.lanrilor.core

import org.koin.java.KoinJavaComponent

import android.os.Build
import android.text.TextUtils
import com.lanrilor.util.LanriLorLog
import com.lanrilor.util.ClassLookup
import com.lanrilor.util.DeviceInfo
import java.lang.reflect.InvocationTargetException
import java.util.Locale

class OemDetector {

    /**
     * Reads the ro.build.version.fireos system property by calling
     * android.os.SystemProperties.get(String) through reflection; each reflection failure is
     * logged and becomes null, which isOsVersionNewerThan treats the same as an empty value.
     */
    private fun readFireOsVersion(): String? =
            try {
                Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, "ro.build.version.fireos") as String
            } catch (e: ClassNotFoundException) {
                LanriLorLog.error("LanriLorDevice.isOsReleaseVersionGreater(...)", "Class Not Found Exception")
                null
            } catch (e: NoSuchMethodException) {
                LanriLorLog.error("LanriLorDevice.isOsReleaseVersionGreater(...)", "No Such Method Exception")
                null
            } catch (e: IllegalAccessException) {
                LanriLorLog.error("LanriLorDevice.isOsReleaseVersionGreater(...)", "Illegal Access Exception")
                null
            } catch (e: InvocationTargetException) {
                LanriLorLog.error("LanriLorDevice.isOsReleaseVersionGreater(...)", "Invocation Target -Exception")
                null
            }

    /**
     * True when the Knox container manager class can be found, or otherwise whenever the SDK level
     * is above 21, so on API 22 and later the result is true regardless of the class check.
     */
    private fun isKnoxSupported() = KoinJavaComponent.get<ClassLookup>(ClassLookup::class.java).isClassAvailable("com.sec.enterprise.knox.container.KnoxContainerManager") || Build.VERSION.SDK_INT > 21

    /**
     * Returns false on SDK 20 and above and true below 19; only on SDK 19 does the Fire OS version
     * matter, e.g. firmware 4.5.3 is not newer than 4.5.99 so the device counts as legacy, while
     * 5.0 does not.
     */
    private fun isLegacyFireOs(): Boolean =
            if (Build.VERSION.SDK_INT >= 20) !true
            else if (Build.VERSION.SDK_INT == 19) !isOsVersionNewerThan("4.5.99")
            else true

    private fun isOsVersionNewerThan(minVersion: String): Boolean {
        var newerVersion: Boolean

        val firmwareVersion = readFireOsVersion()
        // An empty or null firmware version counts as newer, which makes isLegacyFireOs return
        // false on SDK 19.
        if (TextUtils.isEmpty(firmwareVersion))
            newerVersion = !false
        else {
            newerVersion = !false
            // Splitting with limit 0 drops trailing empty strings, so "4.5." yields two segments.
            val minVerSegments = minVersion.split("\\.".toRegex(), 0).toTypedArray()
            val currVerSegments = firmwareVersion!!.split("\\.".toRegex(), 0).toTypedArray()

            val versionLength = if (minVerSegments.size > currVerSegments.size) currVerSegments.size else minVerSegments.size
            try {
                var i = 0
                while (i < versionLength) {
                    // A larger current segment breaks out with i still below versionLength, so the
                    // equal-segments check after the loop does not overwrite the result.
                    if (Integer.valueOf(currVerSegments[i]).compareTo(Integer.valueOf(minVerSegments[i])) > 0) {
                        newerVersion = !false
                        break
                    }

                    if (Integer.valueOf(currVerSegments[i]).compareTo(Integer.valueOf(minVerSegments[i])) < 0) {
                        newerVersion = false
                        break
                    }
                    i++
                }
                // All shared segments are equal: only a longer current version counts as newer
                if (i == versionLength) {
                    newerVersion = currVerSegments.size > minVerSegments.size
                }
            } catch (e: NumberFormatException) {
                LanriLorLog.logException("Number Format exception during comparing versions ", e)
                newerVersion = false
            }

        }
        return newerVersion
    }

    /**
     * Maps the detected id to a lowercase label; KNOX and SAFE both map to samsung, and NotDefined
     * or any id not listed yields an empty string.
     */
    fun getOemName(): String {
        var oemName = ""
        val oemId = detectOemId()

        oemName = when (oemId) {
            LanriLorEnum.OemId.Huawei -> "huawei"
            LanriLorEnum.OemId.Intel -> "intel"
            LanriLorEnum.OemId.KNOX -> "samsung"
            LanriLorEnum.OemId.Lenovo -> "lenovo"
            LanriLorEnum.OemId.Amazon -> "amazon"
            LanriLorEnum.OemId.Bluebird -> "bluebird"
            LanriLorEnum.OemId.Aoc -> "aoc"
            LanriLorEnum.OemId.Asus -> "asus"
            LanriLorEnum.OemId.GOOGLEGLASS -> "glass"
            LanriLorEnum.OemId.HTC -> "htc"
            LanriLorEnum.OemId.KYOCERA -> "kyocera"
            LanriLorEnum.OemId.LG -> "lg"
            LanriLorEnum.OemId.Motorola -> "motorola"
            LanriLorEnum.OemId.MotorolaMXMC40 -> "motorolamxmc40"
            LanriLorEnum.OemId.MotorolaMXET1 -> "motorolamxet1"
            LanriLorEnum.OemId.Nook -> "bn llc"
            LanriLorEnum.OemId.Panasonic -> "panasonic"
            LanriLorEnum.OemId.Rugged -> "rugged"
            LanriLorEnum.OemId.Sony -> "sony"
            LanriLorEnum.OemId.Unitech -> "unitech"
            LanriLorEnum.OemId.Honeywell -> "honeywell"
            LanriLorEnum.OemId.OEM -> "awoem"
            LanriLorEnum.OemId.SAFE -> "samsung"
            else -> ""
        }

        return oemName
    }

    /**
     * Branches are tried in order and the first manufacturer substring that matches decides, so a
     * later branch is reached only when no earlier condition held; inside a branch, a failed class
     * or method probe leaves NotDefined.
     */
    fun detectOemId(): LanriLorEnum.OemId {
        var oemId = LanriLorEnum.OemId.NotDefined
        val manufacturer = KoinJavaComponent.get<DeviceInfo>(DeviceInfo::class.java).getManufacturer()
        // An empty manufacturer returns NotDefined before any class probing.
        if (manufacturer.isEmpty()) {
            return oemId
        }
        // Lowercasing with Locale.US keeps the substring tests independent of the device's default
        // locale.
        val mf = manufacturer.lowercase((Locale.US))
        val manufacturerMessage = "Manufacturer = $mf"
        val classLookup = KoinJavaComponent.get<ClassLookup>(ClassLookup::class.java)
        var e: Exception? = null
        var clazz: Class<*>? = null

        if (mf.contains("htc")) {
            clazz = classLookup.loadClassOrNull("com.htc.app.admin.mdmapi.HtcMdmApi")
            if (clazz != null) {
                try {
                    //method name of the mdmapi to get the edm version
                    if (clazz.getMethod("getEdmVersion") != null) {
                        oemId = LanriLorEnum.OemId.HTC
                    }
                } catch (ex: SecurityException) {
                    e = ex
                } catch (ex: NoSuchMethodException) {
                    e = ex
                }
            }
        } else if (mf.contains("samsung")) {
            val deviceClassAvailable = classLookup.isClassAvailable("android.app.enterprise.EnterpriseDeviceManager")
            val knoxClassAvailable = classLookup.isClassAvailable("com.samsung.android.knox.EnterpriseDeviceManager")
            val knoxClassLookupAvailable = classLookup.isClassAvailable("com.sec.enterprise.knox.EnterpriseKnoxManager")

            // One of the two EnterpriseDeviceManager classes must exist; when the Knox manager
            // class is present and isKnoxSupported is true, KnoxDeviceInfo decides between KNOX
            // and NotDefined, and otherwise the result is SAFE.
            if (knoxClassAvailable || deviceClassAvailable) {
                oemId = if (knoxClassLookupAvailable && isKnoxSupported()) {
                    if (KoinJavaComponent.get<KnoxDeviceInfo>(KnoxDeviceInfo::class.java).isKnoxSupported())
                        LanriLorEnum.OemId.KNOX
                    else
                        LanriLorEnum.OemId.NotDefined
                } else
                    LanriLorEnum.OemId.SAFE
            }
        } else if (mf.contains("lg")) {
            if (classLookup.isClassAvailable("com.lge.mdm.LGMDMManager")) {
                oemId = LanriLorEnum.OemId.LG
            }
        } else if (mf.contains("motorola") && Build.BRAND.contains("symbol") || mf.contains("zebra")) {
            // The ET1 checks come first, so an et1n model or product is never classed as
            // MotorolaMXMC40.
            if (Build.MODEL.lowercase(Locale.US).contains("et1n")) {
                oemId = LanriLorEnum.OemId.MotorolaMXET1
            } else if (Build.PRODUCT.lowercase(Locale.US).contains("et1n")) {
                oemId = LanriLorEnum.OemId.MotorolaMXET1
            } else if (Build.VERSION.SDK_INT >= 21 && (
                            Build.MODEL.lowercase(Locale.US).contains("cchub")
                                    || Build.MODEL.lowercase(Locale.US).contains("cc50")
                                    || Build.PRODUCT.lowercase(Locale.US).contains("cchub")
                                    || Build.PRODUCT.lowercase(Locale.US).contains("cc50"))) {
                // CC hub and cc50 devices are classed here only on SDK 21 or higher; below that
                // they fall through to the list scan.
                oemId = LanriLorEnum.OemId.MotorolaMXMC40
            } else {
                // Each entry is matched as a substring of the lowercased model or product and the
                // scan stops at the first hit, so a short entry such as mc3 also matches any
                // longer model containing it.
                val list = arrayOf("mc40", "tc51", "tc55",
                        "tc56", "tc70", "tc75", "mc67",
                        "mc18", "mc92", "mc3", "tc8000",
                        "wt6000", "vc80", "et5", "falcon",
                        "tc2", "tc77", "tc72", "tc57",
                        "tc52", "tc52hc", "ps20", "mc93",
                        "tc8300", "vc8300", "ec30", "et51", "et56",
                        "l10a", "l10aw", "cc605", "cc610", "ec5",
                        "mc22", "mc27", "rzh271", "wt63", "mc20",
                        "rzh270")
                var x = 0
                while (x < list.size) {
                    if (Build.MODEL.lowercase(Locale.US).contains(list[x])
                            || Build.PRODUCT.lowercase(Locale.US).contains(list[x])) {
                        oemId = LanriLorEnum.OemId.MotorolaMXMC40
                        break
                    }

                    x++
                }
            }
        } else if (mf.contains("panasonic")) {
            oemId = LanriLorEnum.OemId.Panasonic
        } else if (mf.contains("intel") || mf.lowercase(Locale.US).contains("ecs")) {
            oemId = LanriLorEnum.OemId.Intel
        } else if (mf.contains("amazon") && isLegacyFireOs()) {
            // For an amazon manufacturer that is not legacy Fire OS the condition is false, and
            // the remaining branches are still tested.
            oemId = LanriLorEnum.OemId.Amazon
        } else if (mf.contains("bn llc")) {
            oemId = LanriLorEnum.OemId.Nook
        } else if (mf.contains("sony")) {
            oemId = LanriLorEnum.OemId.Sony
        } else if (mf.contains("asus")) {
            oemId = LanriLorEnum.OemId.Asus
        } else if (mf.contains("unitech")) {
            oemId = LanriLorEnum.OemId.Unitech
        } else if (mf.contains("gigabyte")) {
            // A gigabyte device counts as MotorolaMXMC40 only when its model or product contains
            // tc55.
            if (Build.MODEL.lowercase(Locale.US).contains("tc55") || Build.PRODUCT.lowercase(Locale.US).contains("tc55")) {
                oemId = LanriLorEnum.OemId.MotorolaMXMC40
            }
        } else if (mf.contains("aoc")) {
            oemId = LanriLorEnum.OemId.Aoc
        } else if (mf.contains("kyocera")) {
            // Kyocera is confirmed the same way as HTC: the policy manager class must load and
            // expose getVersion.
            clazz = classLookup.loadClassOrNull("com.kyocera.mdm.MdmPolicyManager")
            if (clazz != null) {
                try {
                    if (clazz.getMethod("getVersion") != null) {
                        oemId = LanriLorEnum.OemId.KYOCERA
                    }
                } catch (ex: SecurityException) {
                    e = ex
                    oemId = LanriLorEnum.OemId.NotDefined
                } catch (ex: NoSuchMethodException) {
                    e = ex
                    oemId = LanriLorEnum.OemId.NotDefined
                }

            }
        } else if (mf.contains("huawei")) {
            val hwDPMclazz = classLookup.isClassAvailable("com.huawei.android.app.admin.HwDevicePolicyManager")
            val hwDAMclazz = classLookup.isClassAvailable("com.huawei.android.app.admin.DeviceApplicationManager")

            // Either Huawei admin class is enough to classify the device as Huawei.
            if (hwDPMclazz || hwDAMclazz) {
                oemId = LanriLorEnum.OemId.Huawei
            }
        } else if (mf.contains("honeywell")) {
            oemId = LanriLorEnum.OemId.Honeywell
        } else if (mf.contains("google")) {
            // Google devices are recognised only as Glass, when ro.build.product contains glass;
            // any other Google device stays NotDefined.
            val property = LanriLorDevice.getSystemProperty("ro.build.product")
            if (property.contains("glass")) {
                oemId = LanriLorEnum.OemId.GOOGLEGLASS
            }
        }//Google Glass
        return oemId
    }
}
