/*
 * Reads and writes Action as a JSON object with the keys action_uuid and action_type, using a
 * String adapter and an ActionType adapter fetched once from the Moshi instance at construction.
 * fromJson collects each field into a nullable local while scanning the object, then builds the
 * Action after endObject; toJson writes both keys in a fixed order.
 */
package com.lanrilor.core.compliance.policymodel

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class ActionJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Action>() {
  private val options: JsonReader.Options = JsonReader.Options.of("action_uuid",
      "action_type")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "action_uuid")

  private val actionTypeAdapter: JsonAdapter<ActionType> = moshi.adapter(ActionType::class.java,
      emptySet(), "action_type")

  override fun fromJson(reader: JsonReader): Action {
    var action_uuid: String? = null
    var action_type: ActionType? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns 0 or 1 for a known key and -1 otherwise; a key that appears twice keeps
      // its last value.
      when (reader.selectName(options)) {
        0 -> action_uuid = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'action_uuid' was null at ${reader.path}")

        1 -> action_type = actionTypeAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'action_type' was null at ${reader.path}")

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Required checks run only after the whole object is read, so an object lacking action_type
    // fails here, not inside the loop.
    return Action(
        action_uuid = action_uuid ?: throw JsonDataException(
            "Required property 'action_uuid' missing at ${reader.path}"),
        action_type = action_type ?: throw JsonDataException(
            "Required property 'action_type' missing at ${reader.path}")
    )
  }

  override fun toJson(writer: JsonWriter, value: Action?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("action_uuid")
    stringAdapter.toJson(writer, value.action_uuid)
    writer.name("action_type")
    actionTypeAdapter.toJson(writer, value.action_type)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(Action)"
}
