/*
 * Implements CertPinRepository by delegating to the host and certificate key DAOs of UnSecureDB,
 * which is looked up from Koin on every access. Hosts and their pins sit in separate tables linked
 * by host id, so replaceCertPin and clear act on both. insertCertPin absorbs a uniqueness conflict
 * by returning the id of the stored row with the same hostname.
 */
package com.lanrilor.certpinning.hostpinning

import android.database.sqlite.SQLiteConstraintException
import com.lanrilor.storage.databases.UnSecureDB
import com.lanrilor.storage.entity.CertificateRecord
import com.lanrilor.storage.entity.HostRecord
import com.lanrilor.util.LanriLorLog
import org.koin.java.KoinJavaComponent

class CertPinRepositoryImpl :CertPinRepository{
    private val database: UnSecureDB
        get() = KoinJavaComponent.get(UnSecureDB::class.java)

    override fun getAllCertPins()= database.getHostDao().getAll()
    override fun findByHostname(hostname: String) =database.getHostDao().findByHostname(hostname)
    override fun getCertPinsByHosts(vararg hostList: String) = database.getHostDao().findByHosts(hostList.toList())
    override fun insertCertPin(value: HostRecord): Long {
        return try {
            database.getHostDao().insert(value)
        } catch (e: SQLiteConstraintException) {
            // On a constraint violation the stored row is looked up by hostname; if none exists
            // the original exception is rethrown.
            LanriLorLog.warning(TAG, "Duplicated detected re-querying.")
            val existing = findByHostname(value.host)
                ?: throw e
            return existing.id
        }
    }
    override fun replaceCertPin(record: HostRecord) {
        // Every pin of the host id is deleted before the host row is updated, so callers must
        // insert the replacement pins afterwards.
        deletePinsForHost(record.id)
        database.getHostDao().update(record)
    }

    override fun getPinsByHostIds(vararg hostIds: Long) = database.getCertificateKeysDao().findByHostIds(hostIds.toList())
    override fun getPinsByValues(vararg pins: String) = database.getCertificateKeysDao().findByPins(pins.toList())
    override fun insertPin(value: CertificateRecord):Long  =database.getCertificateKeysDao().insert(value)
    override fun deletePin(value: CertificateRecord)= database.getCertificateKeysDao().delete(value)
    override fun updatePin(value: CertificateRecord)= database.getCertificateKeysDao().update(value)
    override fun deletePinsForHost(hostId: Long) = database.getCertificateKeysDao().deleteByHostId(hostId)
    override fun clear() {
        // Pins are deleted before hosts, clearing both tables.
        database.getCertificateKeysDao().deleteAll()
        database.getHostDao().deleteAll()
    }

    /**
     * Returns only those requested hostnames that have a stored host record, in the order the DAO
     * query yields them.
     */
    override fun filterKnownHosts(vararg hosts: String): List<String> = getCertPinsByHosts(*hosts).map { it.host }
}
