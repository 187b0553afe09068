/*
 * Room queries over the pinning failure time table: lookup and deletion by host, by row ids, by
 * age, or of every row.
 */
package com.lanrilor.certpinning

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface SSLPinningFailureDao {
    @Query("SELECT * FROM sslPinningFailureTimeTable WHERE hostId = :hostID")
    fun getByHostId(hostID: Long): List<SSLPinningFailureTimeRecord>

    @Insert
    fun insert(sslPinningFailureTimeRecord: SSLPinningFailureTimeRecord): Long

    @Query("DELETE FROM sslPinningFailureTimeTable WHERE _id IN (:pendingEvents)")
    fun deleteByIds(pendingEvents: List<Long>)

    @Query("DELETE FROM sslPinningFailureTimeTable WHERE hostId = :hostID")
    fun deleteByHostId(hostID: Long): Int

    /**
     * The bound is inclusive, so a row whose time equals the argument is also deleted.
     */
    @Query("DELETE FROM sslPinningFailureTimeTable WHERE time <= :time")
    fun deleteOlderThan(time: Long)

    @Query("DELETE FROM sslPinningFailureTimeTable")
    fun deleteAll()
}
