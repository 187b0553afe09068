/*
 * Decodes a JSON time descriptor and asks WorkHoursChecker whether access is allowed for its date
 * range, daily time window and days of week. matches always parses first and then reads the stored
 * descriptor, and both methods lock the same instance, so the check sees the descriptor it just
 * decoded.
 */
package app.criteria

import app.workhours.schedule.WorkHoursChecker
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class TimeCriteria : Criteria {
    private val criteriaId = "rm.time"

    /**
     * Holds the last decoded descriptor; a failed parse leaves the earlier value in place, but
     * matches then returns false without using it.
     */
    private var descriptor: TimeDescriptor? = null


    override val id: String
        get() = criteriaId

    @Synchronized
    override fun matches(payload: String): Boolean {
        return if (parse(payload)) {
            WorkHoursChecker.isAccessAllowed(
                descriptor?.fromDate,
                descriptor?.toDate,
                descriptor?.startTime,
                descriptor?.endTime,
                descriptor?.dayOfWeek
            )
        } else {
            false
        }
    }

    @Synchronized
    override fun parse(payload: String): Boolean {
        return try {
            // Default Json rejects unknown keys and wrong types by throwing, which is caught below
            // and reported as false.
            descriptor = Json.decodeFromString(TimeDescriptor.serializer(), payload)
            true
        } catch (ex: Exception) {
            false
        }
    }

    /**
     * Every field defaults to null, so a payload of {} decodes and passes only nulls to the
     * checker.
     */
    @Serializable
    @SerialName("com.vmware.ws1.fm.criteria.TimeCriteria.TimeDescriptor")
    data class TimeDescriptor constructor(
        @SerialName("from_date")
        val fromDate: Long? = null,
        @SerialName("to_date")
        val toDate: Long? = null,
        @SerialName("start_time")
        val startTime: Int? = null,
        @SerialName("end_time")
        val endTime: Int? = null,
        @SerialName("day_of_week")
        val dayOfWeek: List<Int>? = null
    )
}
