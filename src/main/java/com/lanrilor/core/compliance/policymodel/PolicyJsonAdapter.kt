/*
 * Reads and writes a Policy as a JSON object with five required keys, passing the date, the rule
 * set and the action set list to the adapters Moshi supplies for those types. fromJson collects
 * each known key into a nullable local, skips any other key, and only after closing the object
 * checks that every key was seen, so a key sent as null and a key left out fail at different
 * points. toJson writes the keys in a fixed order and rejects a null Policy.
 */
package com.lanrilor.core.compliance.policymodel

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.util.Date

class PolicyJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Policy>() {
    /**
     * selectName returns the position in this list, so the when branches 0 to 4 depend on this
     * exact order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "policy_uuid",
        "last_updated_on",
        "name",
        "rule_set",
        "action_sets"
    )

    /**
     * Used for both policy_uuid and name.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "policy_uuid")

    private val dateAdapter: JsonAdapter<Date> =
        moshi.adapter(Date::class.java, emptySet(), "last_updated_on")

    private val ruleSetAdapter: JsonAdapter<RuleSet> =
        moshi.adapter(RuleSet::class.java, emptySet(), "rule_set")

    // Generic types can't be used directly since their type information is erased at compile time.
    private val listOfActionSetAdapter: JsonAdapter<List<ActionSet>> = moshi.adapter(
        Types.newParameterizedType(List::class.java, ActionSet::class.java),
        emptySet(), "action_sets"
    )


    override fun fromJson(reader: JsonReader): Policy {
        reader.beginObject()
        var policy_uuid: String? = null
        var last_updated_on: Date? = null
        var name: String? = null
        var rule_set: RuleSet? = null
        var action_sets: List<ActionSet>? = null
        // A repeated key overwrites the earlier value, so the last occurrence wins.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null for any of the five fields throws here, before the object
                // is finished.
                0 -> policy_uuid = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException(
                        "Non-null value 'policy_uuid' was null at ${reader.path}"
                    )
                1 -> last_updated_on = dateAdapter.fromJson(reader)
                    ?: throw JsonDataException(
                        "Non-null value 'last_updated_on' was null at ${reader.path}"
                    )
                2 -> name = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'name' was null at ${reader.path}")
                3 -> rule_set = ruleSetAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'rule_set' was null at ${reader.path}")
                4 -> action_sets = listOfActionSetAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'action_sets' was null at ${reader.path}")
                -1 -> {
                    // Unrecognised keys are dropped together with their whole value, so extra
                    // fields in the payload do not break parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // A null local here means the key never appeared; arguments are checked in the written
        // order, so an object with only name and rule_set throws on policy_uuid first.
        return Policy(
            policy_uuid = policy_uuid ?: throw JsonDataException(
                "Required property 'policy_uuid' missing at ${reader.path}"
            ),
            last_updated_on = last_updated_on ?: throw JsonDataException(
                "Required property 'last_updated_on' missing at ${reader.path}"
            ),
            name = name ?: throw JsonDataException("Required property 'name' missing at ${reader.path}"),
            rule_set = rule_set ?: throw JsonDataException("Required property 'rule_set' missing at ${reader.path}"),
            action_sets = action_sets ?: throw JsonDataException(
                "Required property 'action_sets' missing at ${reader.path}"
            )
        )
    }

    override fun toJson(writer: JsonWriter, value: Policy?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Writes all five keys every time, in the same order as the options list.
        writer.beginObject()
        writer.name("policy_uuid")
        stringAdapter.toJson(writer, value.policy_uuid)
        writer.name("last_updated_on")
        dateAdapter.toJson(writer, value.last_updated_on)
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("rule_set")
        ruleSetAdapter.toJson(writer, value.rule_set)
        writer.name("action_sets")
        listOfActionSetAdapter.toJson(writer, value.action_sets)
        writer.endObject()
    }

    /**
     * The number is only the builder's starting capacity; the builder grows if the text is longer.
     */
    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("Policy").append(')')
    }
}
