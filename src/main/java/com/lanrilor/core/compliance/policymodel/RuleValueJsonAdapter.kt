/*
 * Converts RuleValue to and from a JSON object with the string keys name and value, using one
 * String adapter for both. Reading accepts the keys in any order, skips any others, and requires
 * both to be present and non-null before building the RuleValue.
 */
package com.lanrilor.core.compliance.policymodel

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class RuleValueJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<RuleValue>() {

    private val options: JsonReader.Options =
        JsonReader.Options.of("name", "value")
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "name")

    override fun fromJson(reader: JsonReader): RuleValue =
        reader.run {
            var name_: String? = null
            var value_: String? = null

            beginObject()
            // Example: {"value":"v","x":[1,2],"name":"n"} yields RuleValue(name="n", value="v"),
            // and the x entry is skipped whole.
            while (hasNext()) {
                when (selectName(options)) {
                    0 -> {
                        name_ = stringAdapter.fromJson(this)
                            ?: throw JsonDataException("Non-null value 'name' was null at " + path)
                    }
                    1 -> {
                        value_ = stringAdapter.fromJson(this)
                            ?: throw JsonDataException("Non-null value 'value_' was null at " + path)
                    }
                    -1 -> {
                        // Unknown name, skip it.
                        skipName()
                        skipValue()
                    }
                }
            }
            endObject()

            // {"name":"n"} with no value key reaches this point with value_ still null and throws
            // here, with path giving the object's location.
            RuleValue(
                name = name_
                    ?: throw JsonDataException("Required property 'name' missing at " + path),
                value = value_
                    ?: throw JsonDataException("Required property 'value_' missing at " + path),
            )
        }

    override fun toJson(writer: JsonWriter, value: RuleValue?) {
        // Like the other adapters here, a null RuleValue throws instead of producing JSON null.
        value ?: throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        writer.run {
            beginObject()
            name("name")
            stringAdapter.toJson(this, value.name)

            name("value")
            stringAdapter.toJson(this, value.value)

            endObject()
        }
    }

    override fun toString(): String = "GeneratedJsonAdapter(RuleValue)"
}
