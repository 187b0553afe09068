/*
 * Reads and writes PrivacySubItem as a JSON object whose keys SubItemName, Label and Description
 * hold identifier, title and subTitle. fromJson matches each name against a prebuilt options
 * table, collects the values into locals and builds the item only after endObject, so key order in
 * the input does not matter. toJson writes the three keys in a fixed order.
 */
package com.lanrilor.privacy.datamodels

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class PrivacySubItemJsonAdapter(moshi: Moshi) : JsonAdapter<PrivacySubItem>() {
    /**
     * Positions here set the selectName results handled in fromJson: 0 is SubItemName, 1 is Label,
     * 2 is Description.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("SubItemName", "Label", "Description")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "identifier")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java, emptySet(), "subTitle")
    override fun fromJson(reader: JsonReader): PrivacySubItem {
        var identifier: String? = null
        var title: String? = null
        var subTitle: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A key that appears twice overwrites the earlier value, so the last one wins.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null for this key fails at once, naming the value's path.
                    identifier = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'identifier' was null at " + reader.path
                    )
                }
                1 -> {
                    title = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'title' was null at " + reader.path
                    )
                }
                2 -> {
                    subTitle = nullableStringAdapter.fromJson(reader)
                }
            }
        }
        reader.endObject()
        // A missing SubItemName or Label fails only after the whole object is read, while a
        // missing or null Description leaves subTitle null.
        return PrivacySubItem(
            identifier ?: throw JsonDataException("Required property 'identifier' missing at " + reader.path),
            title ?: throw JsonDataException("Required property 'title' missing at " + reader.path),
            subTitle
        )
    }

    override fun toJson(writer: JsonWriter, value: PrivacySubItem?) {
        if (value == null) {
            throw java.lang.NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("SubItemName")
        stringAdapter.toJson(writer, value.identifier)
        writer.name("Label")
        stringAdapter.toJson(writer, value.title)
        writer.name("Description")
        nullableStringAdapter.toJson(writer, value.subTitle)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(PrivacySubItem)"
    }
}
