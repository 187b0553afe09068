/*
 * Returns the user's working status from a StatusCache while it is unexpired, and otherwise
 * fetches it from the hub service. getWorkingStatus reads the cache and calls fetchWorkingStatus,
 * which sends a GetWorkingStatusMessage and sets the expiration from the response's cache-control
 * max-age through getResponseMaxAge. Only results with a known status are persisted. Without a
 * cache every call fetches, because the fallback status has expiration 0.
 */
package com.lanrilor.wha.workingstatus

import androidx.annotation.VisibleForTesting
import com.lanrilor.hubservices.HubService
import com.lanrilor.hubservices.HubServiceResponse
import com.lanrilor.hubservices.model.HttpStatusCode
import com.lanrilor.util.LanriLorLog
import java.util.regex.Pattern

private const val TAG = "WorkingStatusService"

internal class WorkingStatusService(private val cache: StatusCache? = null) : HubService.CustomHubService(SERVICE_ID) {

    /**
     * Retrieves the current working status.
     *
     * @param forceFetch A boolean indicating whether to force the request.
     * @return The current working status, whose status is:
     * - Status.WORKING when the user is currently working.
     * - Status.NOT_WORKING when the user is not currently working.
     * - Status.UNKNOWN when the working status could not be determined.
     */
    fun getWorkingStatus(forceFetch: Boolean = false): WorkingStatus {
        LanriLorLog.debug(TAG, "getWorkingStatus() called with [$forceFetch]")

        val cached = cache?.get() ?: WorkingStatus(Status.UNKNOWN)

        return if (forceFetch || !cached.isValid()) {
            val fetched = fetchWorkingStatus(cached)
            fetched?.let {
                // An UNKNOWN result is treated like a failed fetch: nothing is stored, and the
                // older cached value, possibly expired, is returned.
                val bestStatus = if (it.status != Status.UNKNOWN) {
                    cache?.persist(it)
                    it
                } else {
                    null
                }
                bestStatus
            } ?: cached
        } else {
            cached
        }
    }

    @VisibleForTesting
    internal fun fetchWorkingStatus(cached: WorkingStatus): WorkingStatus? {

        return with(getClient().transmit(GetWorkingStatusMessage())) {
            // Expiration is now plus max-age seconds; for example, max-age=300 gives now + 300000
            // ms. A missing max-age gives now, so the status expires at once.
            val expiration = System.currentTimeMillis() + (getResponseMaxAge(this) * 1000)
            when (status) {
                HttpStatusCode.OK -> bodyValue?.let { WorkingStatus(it.status, expiration) }
                // 304 Not Modified keeps the previously cached status but renews its expiration.
                HttpStatusCode.NotModified -> WorkingStatus(cached.status, expiration)
                else -> null
            }
        }
    }

    companion object {
        const val SERVICE_ID = "working_status_service"
        private const val CACHE_CONTROL_RESPONSE_HEADER_KEY = "cache-control"
        private const val MAX_AGE_HEADER_REGEX = "max-age=(\\d+)"
    }

    @VisibleForTesting
    internal fun getResponseMaxAge(response: HubServiceResponse<*>): Long {

        val cacheControlHeaders = response.headerSet
            .filter { it.first.equals(CACHE_CONTROL_RESPONSE_HEADER_KEY, ignoreCase = true) }
        // Several cache-control headers are joined with ", " so that a single search covers them
        // all.
        val cacheControlValue = cacheControlHeaders.map { value -> value.second }
            .joinToString(separator = ", ")

        val matcher = pattern.matcher(cacheControlValue)
        // Only the first max-age is used; for example, "no-cache, max-age=60" gives 60. A digit
        // run too large for Long makes toLong throw.
        return if (matcher.find() && matcher.groupCount() > 0) {
            matcher.group(1)?.toLong() ?: 0L
        } else 0
    }

    /**
     * Matching is case-insensitive, so "MAX-AGE=10" also matches.
     */
    private val pattern: Pattern = Pattern.compile(MAX_AGE_HEADER_REGEX, Pattern.MULTILINE or Pattern.CASE_INSENSITIVE)
}
