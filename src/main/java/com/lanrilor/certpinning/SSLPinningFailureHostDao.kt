/*
 * Room data access for the hosts and ports that failed pinning. Rows are inserted one at a time,
 * deleted by id list or all together, and looked up by host and port.
 */
package com.lanrilor.certpinning

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface SSLPinningFailureHostDao {

    @Query("DELETE FROM sslPinningFailureHostTable WHERE _id IN (:pendingEvents)")
    fun deleteHosts(pendingEvents: List<Long>)

    @Query("DELETE FROM sslPinningFailureHostTable")
    fun clearFailureHosts()

    /**
     * With Room's default abort strategy, a duplicate (hostName, port) pair violates the unique
     * index and throws.
     */
    @Insert
    fun insertHost(sslPinningFailureHost: SSLPinningFailureHostRecord): Long

    /**
     * The hostname match ignores case, the port must match exactly, and the result is null when no
     * row matches.
     */
    @Query("SELECT * FROM sslPinningFailureHostTable WHERE lower(hostName) = lower(:hostname) AND port = :port")
    fun findHost(hostname: String, port: Int): SSLPinningFailureHostRecord?

    @Query("SELECT * FROM sslPinningFailureHostTable")
    fun getAllHosts(): List<SSLPinningFailureHostRecord>
}
