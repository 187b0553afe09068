/*
 * Converts CompliancePolicies to and from a JSON object with a single key, policies, handing each
 * list element to Moshi's adapter for Policy. fromJson keeps the policies value, skips every other
 * key, and builds the object only after the JSON object is closed.
 */
package com.lanrilor.core.compliance.policymodel

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class CompliancePoliciesJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CompliancePolicies>() {
    /**
     * selectName returns the matched name's position in this list, so 0 means policies; keep this
     * list and the when branches in step.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("policies")
    private val listOfPolicyAdapter: JsonAdapter<List<Policy>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Policy::class.java), emptySet(), "policies")

    override fun fromJson(reader: JsonReader): CompliancePolicies {
        reader.beginObject()
        var policies: List<Policy>? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // If policies appears twice, the later list replaces the earlier one.
                0 -> policies = listOfPolicyAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'policies' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // An explicit null already failed inside the loop; this throw covers an object that never
        // had the key, e.g. {} or {"other":1}.
        return CompliancePolicies(
            policies = policies ?: throw JsonDataException("Required property 'policies' missing at ${reader.path}")
        )
    }

    override fun toJson(writer: JsonWriter, value: CompliancePolicies?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("policies")
        listOfPolicyAdapter.toJson(writer, value.policies)
        writer.endObject()
    }

    /**
     * The number is only the builder's starting capacity; the builder grows if the text is longer.
     */
    override fun toString(): String = buildString(46) {
        append("GeneratedJsonAdapter(").append("CompliancePolicies").append(')')
    }
}
