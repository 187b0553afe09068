/*
 * Reads and writes PolicyStatus as a JSON object with one key per property, handing each value to
 * an adapter from the supplied Moshi. Reading gathers fields in any order into nullable locals and
 * skips unknown keys. It builds the object only after the closing brace, and throws
 * JsonDataException when a required field is missing or is an explicit null. Writing emits the six
 * keys in a fixed order.
 */
package com.lanrilor.core.compliance.policymodel

import com.lanrilor.core.compliance.ComplianceStatus
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.util.Date

class PolicyStatusJsonAdapter(
        moshi: Moshi
) : JsonAdapter<PolicyStatus>() {

    /**
     * selectName returns an index into this list, so the order here must match the when branches
     * in fromJson: 0 is compliance_status and 5 is reason_for_action. A name not in the list gives
     * -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("compliance_status", "policy_modified_on", "policy_name",
            "policy_uuid", "action_sets", "reason_for_action")

    private val complianceStatusAdapter: JsonAdapter<ComplianceStatus> = moshi.adapter<ComplianceStatus>(
            ComplianceStatus::class.java, emptySet(), "compliance_status")

    private val dateAdapter: JsonAdapter<Date> = moshi.adapter<Date>(Date::class.java, emptySet(), "policy_modified_on")

    /**
     * This one adapter serves both policy_name and policy_uuid.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(), "policy_name")

    private val listOfActionSetTakenAdapter: JsonAdapter<List<ActionSetTaken>> = moshi.adapter(
            Types.newParameterizedType(List::class.java, ActionSetTaken::class.java), emptySet(), "action_sets")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java, emptySet(),
            "reason_for_action")

    override fun toString(): String =
            "GeneratedJsonAdapter(PolicyStatus)"

    override fun fromJson(reader: JsonReader): PolicyStatus {
        reader.beginObject()

        var complianceStatus: ComplianceStatus? = null
        var policyModifiedOn: Date? = null
        var policyName: String? = null
        var policyUuid: String? = null
        var actionSets: List<ActionSetTaken>? = null
        var reasonForAction: String? = null
        // Both an absent key and an explicit JSON null leave reasonForAction null, so this flag
        // records whether the key appeared.
        var reasonForActionSet = false

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A required key that is present but null fails here at once, with the path of
                // that value. A repeated key overwrites the earlier value.
                0 -> complianceStatus = complianceStatusAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'compliance_status' was null at " + reader.path)
                1 -> policyModifiedOn = dateAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'policy_modified_on' was null at " + reader.path)
                2 -> policyName = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'policy_name' was null at " + reader.path)
                3 -> policyUuid = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'policy_uuid' was null at " + reader.path)
                4 -> actionSets = listOfActionSetTakenAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'action_sets' was null at " + reader.path)
                5 -> {
                    reasonForAction = nullableStringAdapter.fromJson(reader)
                    reasonForActionSet = true
                }
                -1 -> {
                    // An unknown key's name and its whole value, including any nested object or
                    // array, are skipped so that parsing can go on.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        // The required-field checks run after this, so their messages report the path past the
        // whole object.
        reader.endObject()
        // reason_for_action is passed as null, and the copy below replaces it with the parsed
        // value only when the key was seen. An absent key keeps the constructor default.
        return if (complianceStatus == null) throw JsonDataException("Required property 'compliance_status' missing at " + reader.path) else PolicyStatus(
                complianceStatus,
                policyModifiedOn ?: throw JsonDataException("Required property 'policy_modified_on' missing at " + reader.path),
                policyName ?: throw JsonDataException("Required property 'policy_name' missing at " + reader.path),
                policyUuid ?: throw JsonDataException("Required property 'policy_uuid' missing at " + reader.path),
                actionSets ?: throw JsonDataException("Required property 'action_sets' missing at " + reader.path),
                null
        ).let {
            it.copy(reason_for_action = if (!reasonForActionSet) it.reason_for_action else reasonForAction)
        }
    }

    override fun toJson(writer: JsonWriter, value: PolicyStatus?) {
        // Writing needs a non-null value. A null has to be handled by a nullSafe() wrapper around
        // this adapter.
        if (value == null) throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("compliance_status")
        complianceStatusAdapter.toJson(writer, value.compliance_status)
        writer.name("policy_modified_on")
        dateAdapter.toJson(writer, value.policy_modified_on)
        writer.name("policy_name")
        stringAdapter.toJson(writer, value.policy_name)
        writer.name("policy_uuid")
        stringAdapter.toJson(writer, value.policy_uuid)
        writer.name("action_sets")
        listOfActionSetTakenAdapter.toJson(writer, value.action_sets)
        // The nullable adapter writes reason_for_action even when it is null. Whether the key then
        // appears in the output is up to the writer's null settings.
        writer.name("reason_for_action")
        nullableStringAdapter.toJson(writer, value.reason_for_action)
        writer.endObject()
    }
}
