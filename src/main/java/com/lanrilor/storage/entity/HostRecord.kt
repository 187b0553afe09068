/*
 * Room entity for a pinned host, recording where its pins came from and which pin version applies.
 * The enum columns need type converters such as PinConverters.
 */
package com.lanrilor.storage.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = CERTIFICATE_HOST_TABLE_NAME)
data class HostRecord(
    val host: String,
    @ColumnInfo(name = "pin_source") val pinSource: PinSource? = PinSource.DS,
    @ColumnInfo(name = "pin_version") val pinVersion: PinVersion = PinVersion.V1,
) {
    /**
     * Left at 0 so Room generates it on insert, and it is kept out of equals and hashCode.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    var id: Long = 0
}
