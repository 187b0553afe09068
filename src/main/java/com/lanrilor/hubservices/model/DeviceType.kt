/*
 * Device platforms, each mapped to its own fixed string value, with mixed casing.
 */
package com.lanrilor.hubservices.model

enum class DeviceType(val value: String) {
    APPLE("apple"),
    ANDROID("android"),
    WIN_RT("WinRT"),
    WIN_PHONE("WindowsPhone"),
    WIN_PC("WindowsPC"),
    BROWSER("Browser"),
    MACOS("APPLEOSX")
}
