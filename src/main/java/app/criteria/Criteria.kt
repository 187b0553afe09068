package app.criteria

import com.features.sdk.core.descriptor.DescriptorRegistry

/**
 * A condition of a feature config, checked against the JSON payload the console sends with it.
 */
interface Criteria {
    /** Key of the criterion in a config's criterion map, e.g. "rm.time". */
    val id: String

    fun matches(payload: String): Boolean

    fun parse(payload: String): Boolean
}

/**
 * Decides whether all criteria of a config hold.
 */
interface CriteriaRepository {
    fun matches(criteria: Map<String, String>): Boolean
}

/**
 * The criteria the app knows, and those modules register in the [DescriptorRegistry]. A config matches when each of its criteria is known and matches;
 * a config without criteria always matches.
 */
object CriteriaDefaults : CriteriaRepository {
    private val known: Map<String, Criteria> = listOf<Criteria>(TimeCriteria()).associateBy { it.id }

    override fun matches(criteria: Map<String, String>): Boolean =
        criteria.all { (id, payload) -> (known[id] ?: DescriptorRegistry.find(id))?.matches(payload) ?: false }
}
