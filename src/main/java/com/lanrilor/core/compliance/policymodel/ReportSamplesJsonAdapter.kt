/*
 * Converts ReportSamples to and from a JSON object with a single sdk_samples key holding a list. A
 * list adapter from the supplied Moshi handles the elements. Reading skips any other keys and
 * throws JsonDataException if sdk_samples is missing or null. Writing always emits that one key.
 */
package com.lanrilor.core.compliance.policymodel

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class ReportSamplesJsonAdapter(
        moshi: Moshi
) : JsonAdapter<ReportSamples>() {

    private val options: JsonReader.Options = JsonReader.Options.of("sdk_samples")

    private val listOfApplicationStatusAdapter: JsonAdapter<List<ApplicationStatus>> = moshi.adapter(
            Types.newParameterizedType(List::class.java, ApplicationStatus::class.java), emptySet(), "sdk_samples")

    override fun toString(): String =
            "GeneratedJsonAdapter(ReportSamples)"

    override fun fromJson(reader: JsonReader): ReportSamples {
        reader.beginObject()

        var sdkSamples: List<ApplicationStatus>? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // If sdk_samples appears more than once, the last value wins, because each match
                // reassigns the local.
                0 -> sdkSamples = listOfApplicationStatusAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'sdk_samples' was null at " + reader.path)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        reader.endObject()
        // An empty list is accepted. Only a missing or null sdk_samples fails.
        return ReportSamples(
                sdkSamples ?: throw JsonDataException("Required property 'sdk_samples' missing at " + reader.path))
    }

    override fun toJson(writer: JsonWriter, value: ReportSamples?) {
        if (value == null) throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("sdk_samples")
        listOfApplicationStatusAdapter.toJson(writer, value.sdk_samples)
        writer.endObject()
    }
}
