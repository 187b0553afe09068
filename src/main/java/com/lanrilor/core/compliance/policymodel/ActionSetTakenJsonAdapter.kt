/*
 * Serializes ActionSetTaken as a JSON object with action_set_uuid, action_taken_time and an
 * actions array, delegating each value to adapters obtained once from the Moshi instance. fromJson
 * gathers fields in any order into nullable locals, skips unknown keys, and constructs the object
 * only after the closing brace, so all three keys are required. toJson writes the keys in the
 * order uuid, time, actions.
 */
package com.lanrilor.core.compliance.policymodel

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.util.Date

internal class ActionSetTakenJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ActionSetTaken>() {
  private val options: JsonReader.Options = JsonReader.Options.of("action_set_uuid",
      "action_taken_time", "actions")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "action_set_uuid")

  /**
   * The text form of action_taken_time depends entirely on the Date adapter the Moshi instance
   * provides; this class adds no formatting of its own.
   */
  private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(),
      "action_taken_time")

  private val listOfActionTakenAdapter: JsonAdapter<List<ActionTaken>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ActionTaken::class.java),
      emptySet(), "actions")

  override fun fromJson(reader: JsonReader): ActionSetTaken {
    var action_set_uuid: String? = null
    var action_taken_time: Date? = null
    var actions: List<ActionTaken>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> action_set_uuid = stringAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'action_set_uuid' was null at ${reader.path}")

        1 -> action_taken_time = dateAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'action_taken_time' was null at ${reader.path}")

        // Each list element is parsed by the ActionTaken adapter, whose key for the type is action
        // rather than action_type.
        2 -> actions = listOfActionTakenAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'actions' was null at ${reader.path}")

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Although the time is required here, the resulting object's equals ignores it, so two parsed
    // records differing only in time compare equal.
    return ActionSetTaken(
        action_set_uuid = action_set_uuid ?:
            throw JsonDataException("Required property 'action_set_uuid' missing at ${reader.path}"),
        action_taken_time = action_taken_time ?:
            throw JsonDataException("Required property 'action_taken_time' missing at ${reader.path}"),
        actions = actions ?: throw JsonDataException("Required property 'actions' missing at ${reader.path}")
    )
  }

  override fun toJson(writer: JsonWriter, value: ActionSetTaken?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("action_set_uuid")
    stringAdapter.toJson(writer, value.action_set_uuid)
    writer.name("action_taken_time")
    dateAdapter.toJson(writer, value.action_taken_time)
    writer.name("actions")
    listOfActionTakenAdapter.toJson(writer, value.actions)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(ActionSetTaken)"
}
