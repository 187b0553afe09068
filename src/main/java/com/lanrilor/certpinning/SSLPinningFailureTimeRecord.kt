/*
 * Room entity storing one failure timestamp for a host. It is tied by foreign key to the host
 * record's _id.
 */
package com.lanrilor.certpinning

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

@Entity(
    tableName = "sslPinningFailureTimeTable",
    foreignKeys = [
        ForeignKey(
            entity = SSLPinningFailureHostRecord::class,
            parentColumns = ["_id"],
            childColumns = ["hostId"]
        )
        ]
)
data class SSLPinningFailureTimeRecord (
    val hostId: Long,
    val time: Long,
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    val id: Long = 0
)
