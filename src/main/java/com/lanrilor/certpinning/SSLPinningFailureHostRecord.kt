/*
 * Room row for one host and port that failed pinning, stored under column _id. The unique index
 * makes a second row with the same pair fail, and id 0 lets Room generate the key.
 */
package com.lanrilor.certpinning

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = SSLPinningTables.FAILURE_HOST_TABLE,
    indices = [Index(value = ["hostName", "port"], unique = true)]
)
data class SSLPinningFailureHostRecord(
    val hostName: String,

    val port: Int,

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    val id: Long = 0L
)
