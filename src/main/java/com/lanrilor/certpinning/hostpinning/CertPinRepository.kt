/*
 * Declares the storage operations for pinned hosts and their certificate pins. Host records are
 * looked up, inserted or replaced by name, and pin records are read, written or deleted by value
 * or by owning host id.
 */
package com.lanrilor.certpinning.hostpinning

import com.lanrilor.storage.entity.CertificateRecord
import com.lanrilor.storage.entity.HostRecord

interface CertPinRepository {
    fun getAllCertPins(): List<HostRecord>
    fun findByHostname(hostname: String): HostRecord?
    fun insertCertPin(value: HostRecord): Long
    fun replaceCertPin(record: HostRecord)
    fun getCertPinsByHosts(vararg hostList: String):List<HostRecord>
    fun deletePin(value: CertificateRecord):Int
    fun updatePin(value: CertificateRecord):Int
    fun getPinsByValues(vararg pins: String):List<CertificateRecord>
    fun insertPin(value: CertificateRecord): Long
    fun deletePinsForHost(hostId: Long):Int
    fun filterKnownHosts(vararg hosts: String): List<String>
    fun getPinsByHostIds(vararg hostIds: Long):List<CertificateRecord>
    fun clear()
}
