/*
 * Holds the log tag used by the hardware-backed token storage when it invalidates its key.
 */
package com.lanrilor.keymanagement.unifiedpin.hwbacked

internal object HwStorageTags {
    const val TAG = "HWBackedTokenStorage"
}
