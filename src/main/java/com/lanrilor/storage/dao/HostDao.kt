/*
 * Room data-access interface for the pinned-host table, whose generated _id is the parent key that
 * CertificateRecord.host_id refers to. Hosts can be looked up one at a time ignoring case, or as a
 * list by exact name.
 */
package com.lanrilor.storage.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.lanrilor.storage.entity.CERTIFICATE_HOST_TABLE_NAME
import com.lanrilor.storage.entity.HostRecord

@Dao
interface HostDao {

    @Insert
    fun insert(hostRecord: HostRecord): Long

    @Delete
    fun delete(record: HostRecord)

    @Update
    fun update(record: HostRecord): Int

    @Query("DELETE FROM ${CERTIFICATE_HOST_TABLE_NAME}")
    fun deleteAll()

    @Query("SELECT * FROM ${CERTIFICATE_HOST_TABLE_NAME}")
    fun getAll(): MutableList<HostRecord>

    /**
     * Both sides are lowercased, so "Example.COM" finds a row stored as "example.com"; returns
     * null when no row matches.
     */
    @Query("SELECT * FROM ${CERTIFICATE_HOST_TABLE_NAME} WHERE lower(host) = lower(:hostname)")
    fun findByHostname(hostname: String): HostRecord?

    @Query("SELECT * FROM ${CERTIFICATE_HOST_TABLE_NAME} WHERE host IN (:hostList)")
    fun findByHosts(hostList: List<String>): MutableList<HostRecord>

}
