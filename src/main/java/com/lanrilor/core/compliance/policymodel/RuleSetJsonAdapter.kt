/*
 * Converts RuleSet to and from a JSON object with the keys rules and rule_set_type, reading the
 * rules array through a Moshi list adapter whose elements go to the adapter Moshi supplies for
 * Rule. fromJson gathers both keys in any order, skips unknown keys and constructs the RuleSet
 * only after the object ends, while toJson writes both keys in a fixed order.
 */
package com.lanrilor.core.compliance.policymodel

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class RuleSetJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<RuleSet>() {

    /**
     * Indices 0 and 1 here must match the when branches in fromJson.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("rules", "rule_set_type")
    private val ruleAdapter: JsonAdapter<List<Rule>> =
        moshi.adapter(
            Types.newParameterizedType(MutableList::class.java, Rule::class.java
            ), emptySet(), "rules"
        )
    private val combinationAdapter: JsonAdapter<Combination> =
        moshi.adapter(Combination::class.java, emptySet(), "rule_set_type")

    override fun fromJson(reader: JsonReader): RuleSet =
        reader.run {
            var rules_: List<Rule>? = null
            var rule_set_type_: Combination? = null

            beginObject()
            while (hasNext()) {
                when (selectName(options)) {
                    0 -> {
                        rules_ = ruleAdapter.fromJson(this)
                            ?: throw JsonDataException("Non-null value 'rules' was null at " + path)
                    }
                    1 -> {
                        rule_set_type_ = combinationAdapter.fromJson(this)
                            ?: throw JsonDataException("Non-null value 'rule_set_type' was null at " + path)
                    }
                    -1 -> {
                        // Unknown name, skip it.
                        skipName()
                        // skipName is required before this because selectName does not consume an
                        // unmatched name.
                        skipValue()
                    }
                }
            }
            endObject()

            // Both keys are required: {"rules":[]} alone throws "Required property 'rule_set_type'
            // missing", whereas an empty rules array is accepted as an empty list.
            RuleSet(
                rules = rules_
                    ?: throw JsonDataException("Required property 'rules' missing at " + path),
                rule_set_type = rule_set_type_
                    ?: throw JsonDataException("Required property 'rule_set_type' missing at " + path),
            )
        }

    override fun toJson(writer: JsonWriter, value: RuleSet?) {
        // Null is rejected here rather than written as JSON null; callers who need null wrap the
        // adapter with nullSafe().
        value ?: throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        writer.run {
            beginObject()
            name("rules")
            ruleAdapter.toJson(this, value.rules)

            name("rule_set_type")
            combinationAdapter.toJson(this, value.rule_set_type)

            endObject()
        }
    }

    override fun toString(): String = "GeneratedJsonAdapter(RuleSet)"
}
