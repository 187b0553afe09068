/*
 * Maps an integer from the server to an app status by its declaration position, so 1 gives
 * AppSupported, while out-of-range values such as 3 or -1 give Unknown.
 */
package com.lanrilor.net

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
enum class AppStatus {
    @SerializedName("Unknown")
    Unknown,
    @SerializedName("AppSupported")
    AppSupported,
    @SerializedName("AppNotSupported")
    AppNotSupported;

    @Keep
    companion object {
        fun getStatus(value: Int): AppStatus {
            return try {
                values()[value]
            } catch (e: Exception) {
                AppStatus.Unknown
            }
        }
    }
}
