/*
 * Application categories, with a parser that returns null instead of throwing when the text names
 * no constant.
 */
package com.lanrilor.util

enum class ApplicationType {
    VMWARE_APP,
    NON_VMWARE_SDK_LISTED,
    NON_VMWARE_APP;

    companion object {

        /**
         * The match is exact and case-sensitive: "VMWARE_APP" parses, while "vmware_app" gives
         * null.
         */
        fun fromString(string: String): ApplicationType? {
            return try {
                ApplicationType.valueOf(string)
            } catch (ignored: IllegalArgumentException) {
                null
            }
        }
    }
}
