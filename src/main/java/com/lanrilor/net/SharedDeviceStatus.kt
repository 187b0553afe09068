/*
 * Turns numeric shared-device status strings into enum constants by ordinal, falling back to
 * NotAvailable.
 */
package com.lanrilor.net

import androidx.annotation.Keep

@Keep
enum class SharedDeviceStatus {
    NotAvailable, // 0


    CheckedIn, // 1


    CheckedOut; // 2

    @Keep
    companion object {

        fun getStatus(value: String): SharedDeviceStatus {
            return try {
                // "2" gives CheckedOut, while "3" or "x" throws and returns NotAvailable.
                val intValue = value.toInt()
                values()[intValue]
            } catch (e: Exception) {
                NotAvailable
            }
        }
    }
}
