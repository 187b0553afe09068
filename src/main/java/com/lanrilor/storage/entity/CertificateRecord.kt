/*
 * Room entity for one pin key of a host, linked to its HostRecord through host_id, with an
 * optional certificate stored as a blob.
 */
package com.lanrilor.storage.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

/**
 * host_id must match an existing host _id whenever SQLite foreign keys are enforced.
 */
@Entity(
    tableName = CERTIFICATE_KEYS_TABLE_NAME,
    foreignKeys = [ForeignKey(
        entity = HostRecord::class,
        parentColumns = ["_id"],
        childColumns = ["host_id"]
    )]
)
data class CertificateRecord(
    @ColumnInfo(name = "host_id")
    val hostId: Long,

    @ColumnInfo(name = "key")
    val pin: String,

    @ColumnInfo(typeAffinity = ColumnInfo.BLOB, name = "cert")
    var certificate: ByteArray?
) {
    /**
     * Stays 0 until Room assigns an id on insert; because it is not a constructor property, equals
     * and hashCode ignore it.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    var id: Long = 0
}
