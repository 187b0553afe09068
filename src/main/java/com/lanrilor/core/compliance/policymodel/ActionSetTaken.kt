/*
 * Records an action set's execution time and the actions taken; equality and hashing ignore the
 * time.
 */
package com.lanrilor.core.compliance.policymodel

import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
data class ActionSetTaken(val action_set_uuid: String, val action_taken_time: Date, val actions: List<ActionTaken>) {
    /**
     * Two records with the same uuid and actions but different times compare equal, consistent
     * with hashCode below.
     */
    override fun equals(other: Any?): Boolean {
        (other as? ActionSetTaken)?.let {
            return it.action_set_uuid == this.action_set_uuid && it.actions == this.actions
        }
        return false
    }

    override fun hashCode(): Int {
        var result = action_set_uuid.hashCode()
        result = 31 * result + actions.hashCode()
        return result
    }
}
