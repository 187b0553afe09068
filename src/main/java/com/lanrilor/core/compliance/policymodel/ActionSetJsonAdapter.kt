/*
 * Converts ActionSet to and from a JSON object holding action_set_uuid and an actions array. The
 * array goes through a List<Action> adapter that Moshi builds from the parameterized type, so each
 * element is read and written by whatever adapter Moshi supplies for Action. Adapters are looked
 * up once at construction and reused for every call.
 */
package com.lanrilor.core.compliance.policymodel

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

internal class ActionSetJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ActionSet>() {
  private val options: JsonReader.Options = JsonReader.Options.of("action_set_uuid",
      "actions")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "action_set_uuid")

  /**
   * An empty array yields an empty list and is accepted; only an explicit null or a missing key is
   * rejected.
   */
  private val listOfActionAdapter: JsonAdapter<List<Action>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Action::class.java), emptySet(),
      "actions")

  override fun fromJson(reader: JsonReader): ActionSet {
    var action_set_uuid: String? = null
    var actions: List<Action>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> action_set_uuid = stringAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'action_set_uuid' was null at ${reader.path}")

        1 -> actions = listOfActionAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'actions' was null at ${reader.path}")

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    // Unknown keys were skipped above, so extra fields in the input are dropped and never reappear
    // in toJson output.
    reader.endObject()
    return ActionSet(
        action_set_uuid = action_set_uuid ?:
            throw JsonDataException("Required property 'action_set_uuid' missing at ${reader.path}"),
        actions = actions ?: throw JsonDataException("Required property 'actions' missing at ${reader.path}")
    )
  }

  /**
   * Writing null throws rather than emitting JSON null; callers needing null output must use
   * nullSafe() on this adapter.
   */
  override fun toJson(writer: JsonWriter, value: ActionSet?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("action_set_uuid")
    stringAdapter.toJson(writer, value.action_set_uuid)
    writer.name("actions")
    listOfActionAdapter.toJson(writer, value.actions)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(ActionSet)"
}
