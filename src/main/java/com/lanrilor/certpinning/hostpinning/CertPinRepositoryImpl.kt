package com.lanrilor.certpinning.hostpinning

import android.database.sqlite.SQLiteConstraintException
import com.lanrilor.storage.databases.UnSecureDB
import com.lanrilor.storage.entity.CertificateRecord
import com.lanrilor.storage.entity.HostRecord
import com.lanrilor.util.LanriLorLog
import org.koin.java.KoinJavaComponent

/**
 * Host records live in the secondary pinned DAO, certificate pins in the primary one.
 */
class CertPinRepositoryImpl :CertPinRepository{
    private val database: UnSecureDB
        get() = KoinJavaComponent.get(UnSecureDB::class.java)

    override fun getAllCertPins()= database.getSecondaryDao().getAll()
    override fun findByHostname(hostname: String) =database.getSecondaryDao().findByHostname(hostname)
    override fun getCertPinsByHosts(vararg hostList: String) = database.getSecondaryDao().findByHosts(hostList.toList())
    /**
     * On a constraint clash the existing row's id is returned, so a duplicate hostname behaves
     * like a successful insert.
     */
    override fun insertCertPin(value: HostRecord): Long {
        return try {
            database.getSecondaryDao().insert(value)
        } catch (e: SQLiteConstraintException) {
            LanriLorLog.warning(TAG, "Duplicated detected re-querying.")
            val existing = findByHostname(value.host)
                ?: throw e
            return existing.id
        }
    }
    override fun replaceCertPin(record: HostRecord) {
        // Old pins are dropped before the host row is updated, so the host keeps none of its
        // previous pins.
        deletePinsForHost(record.id)
        database.getSecondaryDao().update(record)
    }

    override fun getPinsByHostIds(vararg hostIds: Long) = database.getPrimaryDao().findByHostIds(hostIds.toList())
    override fun getPinsByValues(vararg pins: String) = database.getPrimaryDao().findByPins(pins.toList())
    override fun insertPin(value: CertificateRecord):Long  =database.getPrimaryDao().insert(value)
    override fun deletePin(value: CertificateRecord)= database.getPrimaryDao().delete(value)
    override fun updatePin(value: CertificateRecord)= database.getPrimaryDao().update(value)
    override fun deletePinsForHost(hostId: Long) = database.getPrimaryDao().deleteByHostId(hostId)
    override fun clear() {
        // Pins are cleared before hosts, since pins refer to hosts by id.
        database.getPrimaryDao().deleteAll()
        database.getSecondaryDao().deleteAll()
    }

    override fun filterKnownHosts(vararg hosts: String): List<String> = database.getSecondaryDao().findByHosts(hosts.toList()).map { it.host }
}
