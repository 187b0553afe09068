/*
 * Converts Rule objects to and from JSON objects with the keys rule_uuid, rule_type, operator_type
 * and rule_values, handing each value to an adapter obtained from the given Moshi instance.
 * Reading collects fields in any key order into nullable locals, then builds the Rule once the
 * object closes, so required keys are checked only at the end. Writing emits the four keys in a
 * fixed order.
 */
package com.lanrilor.core.compliance.policymodel

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class RuleJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<Rule>() {

    /**
     * selectName returns a key's position in this list, so the when branches in fromJson depend on
     * this exact order; reordering keys here without renumbering the branches would put values
     * into the wrong fields.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("rule_uuid", "rule_type", "operator_type",
            "rule_values")
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "rule_uuid")
    private val operatorAdapter: JsonAdapter<Operators> =
        moshi.adapter(Operators::class.java, emptySet(), "operator_type")
    private val ruleValuesAdapter: JsonAdapter<List<RuleValue>?> =
        moshi.adapter(
            Types.newParameterizedType(MutableList::class.java, RuleValue::class.java
            ), emptySet(), "rule_values"
        )

    override fun fromJson(reader: JsonReader): Rule =
        reader.run {
            var rule_uuid_: String? = null
            var rule_type_: String? = null
            var operator_type_: Operators? = null
            var rule_values_: List<RuleValue>? = null

            beginObject()
            // A repeated key overwrites the earlier value, so {"rule_type":"a","rule_type":"b"}
            // ends with rule_type "b".
            while (hasNext()) {
                when (selectName(options)) {
                    0 -> {
                        rule_uuid_ = stringAdapter.fromJson(this)
                            ?: throw JsonDataException("Non-null value 'rule_uuid' was null at " + path)
                    }
                    1 -> {
                        rule_type_ = stringAdapter.fromJson(this)
                            ?: throw JsonDataException("Non-null value 'rule_type' was null at " + path)
                    }
                    2 -> {
                        operator_type_ = operatorAdapter.fromJson(this)
                            ?: throw JsonDataException("Non-null value 'operator_type' was null at " + path)
                    }
                    3 -> {
                        // rule_values may be null
                        rule_values_ = ruleValuesAdapter.fromJson(this)
                    }
                    -1 -> {
                        // Unknown name, skip it.
                        skipName()
                        // selectName leaves an unmatched name unread, so skipName must come first;
                        // skipValue then discards the whole value, including nested objects or
                        // arrays.
                        skipValue()
                    }
                }
            }
            endObject()

            // An explicit JSON null for a required key has already failed above with the "was
            // null" message, while an absent key fails here; only rule_values may be absent or
            // null, and then it stays null.
            Rule(
                rule_uuid = rule_uuid_
                    ?: throw JsonDataException("Required property 'rule_uuid' missing at " + path),
                rule_type = rule_type_
                    ?: throw JsonDataException("Required property 'rule_type' missing at " + path),
                operator_type = operator_type_
                    ?: throw JsonDataException("Required property 'operator_type' missing at " + path),
                rule_values = rule_values_
            )
        }

    override fun toJson(writer: JsonWriter, value: Rule?) {
        value ?: throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        writer.run {
            beginObject()
            name("rule_uuid")
            stringAdapter.toJson(this, value.rule_uuid)

            name("rule_type")
            stringAdapter.toJson(this, value.rule_type)

            name("operator_type")
            operatorAdapter.toJson(this, value.operator_type)

            name("rule_values")
            ruleValuesAdapter.toJson(this, value.rule_values)

            endObject()
        }
    }

    override fun toString(): String = "GeneratedJsonAdapter(Rule)"
}
