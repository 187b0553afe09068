/*
 * Holds one parsed policy and reports whether it can be evaluated, as a flag plus a reason.
 */
package com.lanrilor.core.compliance.policymodel

import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
data class Policy(
    val policy_uuid: String,
    val last_updated_on: Date,
    val name: String,
    val rule_set: RuleSet,
    val action_sets: List<ActionSet>
) {
    fun shouldEvaluatePolicy(): Pair<Boolean, String> =
        when {
            rule_set.rule_set_type == Combination.UNKNOWN -> Pair(
                false,
                "Combination operator unknown"
            )
            // Only the first action of the first set is checked; the isEmpty tests come first so
            // the index reads cannot fail.
            action_sets.isEmpty() || action_sets[0].actions.isEmpty() || action_sets[0].actions[0].action_type == ActionType.UNKNOWN -> Pair(
                false,
                "Unable to parse action"
            )
            else -> Pair(true, "Parsing success")
        }
}
