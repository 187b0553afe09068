/*
 * Room type converters that map PinSource and PinVersion to their stored int value field and back
 * again.
 */
package com.lanrilor.storage.entity

import androidx.room.TypeConverter

internal class PinConverters {
    @TypeConverter
    fun toPinSource(value: Int?): PinSource? {
        // Null, or an int with no matching entry such as 5, gives null rather than throwing.
        return when (value) {
            PinSource.AUTODISCOVERY.value -> PinSource.AUTODISCOVERY
            PinSource.DS.value -> PinSource.DS
            else -> null
        }
    }

    @TypeConverter
    fun toPinVersion(value: Int?): PinVersion? {
        // 1 maps to V1 and 2 maps to V2; any other int, 0 included, gives null.
        return when (value) {
            PinVersion.V1.value -> PinVersion.V1
            PinVersion.V2.value -> PinVersion.V2
            else -> null
        }
    }

    @TypeConverter
    fun fromPinSource(source: PinSource?): Int? {
        return source?.value
    }

    @TypeConverter
    fun fromPinVersion(version: PinVersion?): Int? {
        return version?.value
    }
}
