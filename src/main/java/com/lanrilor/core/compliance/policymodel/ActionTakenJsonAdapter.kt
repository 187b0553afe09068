/*
 * Maps ActionTaken to a JSON object with keys action_uuid and action, reading both through
 * adapters fetched once from Moshi. fromJson accepts keys in any order, skips unrecognized ones,
 * and fails with JsonDataException on a null value or a missing key; toJson writes action_uuid
 * then action.
 */
package com.lanrilor.core.compliance.policymodel

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class ActionTakenJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ActionTaken>() {
  /**
   * The type key here is action, unlike the action_type key of the Action format, so input using
   * action_type is skipped and then fails as missing action.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("action_uuid", "action")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "action_uuid")

  private val actionTypeAdapter: JsonAdapter<ActionType> = moshi.adapter(ActionType::class.java,
      emptySet(), "action")

  override fun fromJson(reader: JsonReader): ActionTaken {
    var action_uuid: String? = null
    var action: ActionType? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> action_uuid = stringAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'action_uuid' was null at ${reader.path}")

        1 -> action = actionTypeAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'action' was null at ${reader.path}")

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return ActionTaken(
        action_uuid = action_uuid ?: throw JsonDataException(
            "Required property 'action_uuid' missing at ${reader.path}"),
        action = action ?: throw JsonDataException("Required property 'action' missing at ${reader.path}")
    )
  }

  /**
   * A null value throws NullPointerException; wrap the adapter with nullSafe() to write JSON null
   * instead.
   */
  override fun toJson(writer: JsonWriter, value: ActionTaken?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("action_uuid")
    stringAdapter.toJson(writer, value.action_uuid)
    writer.name("action")
    actionTypeAdapter.toJson(writer, value.action)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(ActionTaken)"
}
