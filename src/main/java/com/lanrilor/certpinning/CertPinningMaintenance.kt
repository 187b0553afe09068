/*
 * Keeps a local log of certificate pinning failures, with one host row per host name and port and
 * one timestamp row per failure, and turns it into pending events for reporting.
 * shouldReportFailure records each failure, inserting the host first when it is new.
 * getPendingEvents groups each host's timestamps into an event and deletes hosts left with none.
 * removeEvents deletes the timestamps of handled events, and purgeOlderThan and clearAll prune the
 * store.
 */
package com.lanrilor.certpinning

import com.lanrilor.storage.databases.UnSecureDB
import org.koin.java.KoinJavaComponent

internal class CertPinningMaintenance {
    /**
     * The getter resolves UnSecureDB from Koin on every read, so each method works on whatever
     * instance is registered at call time.
     */
    private val database: UnSecureDB
        get() = KoinJavaComponent.get(UnSecureDB::class.java)

    fun clearAll() {
        val hostDao = database.getSslPinningFailureHostDao()
        val failureDao = database.getSslPinningFailureDao()

        failureDao.deleteAll()
        hostDao.clearFailureHosts()
    }

    fun removeEvents(pendingEvents: List<SSLPinningFailureEvent>) {

        val fao = database.getSslPinningFailureDao()
        // Only the timestamp rows of the events are deleted; their host rows stay until
        // getPendingEvents finds them empty and removes them.
        val timeIds = pendingEvents.flatMap { it.time }.map { it.id }
        fao.deleteByIds(timeIds)

    }

    /** Purge failure records older than [days] days. */
    fun purgeOlderThan(days: Int) {

        // With days = 7 the threshold is now minus 7 × 86,400,000 = 604,800,000 ms; the Long
        // constant makes the product a Long.
        val threshold = System.currentTimeMillis() - days * MILLIS_PER_DAY
        database.getSslPinningFailureDao().deleteOlderThan(threshold)

    }

    fun getPendingEvents(): List<SSLPinningFailureEvent> {
        val hostDao = database.getSslPinningFailureHostDao()
        val failureDao = database.getSslPinningFailureDao()
        val events = mutableListOf<SSLPinningFailureEvent>()
        val orphaned = mutableListOf<Long>()

        for (host in hostDao.getAllHosts()) {
            val times = failureDao.getByHostId(host.id)
            if (times.isNotEmpty()) {
                events += SSLPinningFailureEvent(
                    hostRecord = host,
                    time = times,
                )
            } else {
                // Hosts without timestamps, such as those emptied by removeEvents or
                // purgeOlderThan, are collected and deleted after the loop rather than while
                // iterating.
                orphaned += host.id
            }
        }

        if (orphaned.isNotEmpty()) {
            hostDao.deleteHosts(orphaned)
        }

        return events
    }

    /**
     * Returns true only when a timestamp row gets a positive id; if the new host cannot be
     * inserted, no time is recorded and the result is false.
     */
    fun shouldReportFailure(sslPinningFailureHostRecord: SSLPinningFailureHostRecord): Boolean {
        val hostDao = database.getSslPinningFailureHostDao()
        val failureDao = database.getSslPinningFailureDao()
        val existing = hostDao.findHost(
            sslPinningFailureHostRecord.hostName,
            sslPinningFailureHostRecord.port
        )

        if (existing == null) {
            val insertedId = hostDao.insertHost(sslPinningFailureHostRecord)

            if (insertedId > 0) {
                val result = failureDao.insert(
                    SSLPinningFailureTimeRecord(insertedId, System.currentTimeMillis())
                )
                return result > 0
            } else {
                return false
            }
        } else {
            val result = failureDao.insert(
                SSLPinningFailureTimeRecord(existing.id, System.currentTimeMillis())
            )

            return result > 0
        }
    }

    companion object {
        private const val MILLIS_PER_DAY = 86_400_000L
    }
}
