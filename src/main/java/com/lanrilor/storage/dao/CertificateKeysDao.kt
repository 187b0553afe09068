/*
 * Defines Room data access for certificate key rows: insert, update and delete of single records,
 * removal of the whole table or of one host's rows, and lookups by lists of key values or host
 * IDs.
 */
package com.lanrilor.storage.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.lanrilor.storage.entity.CERTIFICATE_KEYS_TABLE_NAME
import com.lanrilor.storage.entity.CertificateRecord

@Dao
interface CertificateKeysDao {

    @Insert
    fun insert(certificateRecord: CertificateRecord): Long

    @Update
    fun update(certificateRecord: CertificateRecord): Int

    @Delete
    fun delete(certificateRecord: CertificateRecord): Int

    @Query("DELETE FROM ${CERTIFICATE_KEYS_TABLE_NAME}")
    fun deleteAll()

    /**
     * Returns how many rows were removed, so 0 means the host had no keys.
     */
    @Query("DELETE FROM ${CERTIFICATE_KEYS_TABLE_NAME} WHERE host_id = :hostID")
    fun deleteByHostId(hostID: Long): Int

    /**
     * `key` is backquoted because KEY is an SQL keyword; an empty pins list matches no rows.
     */
    @Query("SELECT * FROM ${CERTIFICATE_KEYS_TABLE_NAME} WHERE `key` IN (:pins)")
    fun findByPins(pins: List<String>): List<CertificateRecord>

    @Query("SELECT * FROM ${CERTIFICATE_KEYS_TABLE_NAME} WHERE host_id IN (:hostIds)")
    fun findByHostIds(hostIds: List<Long>): List<CertificateRecord>

}
