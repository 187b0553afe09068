/*
 * Converts PrivacyAPIResponse to and from a JSON object by matching its four keys explicitly.
 * fromJson reads each field into a nullable local and throws on an explicit null as it reads.
 * After the object ends, it throws for any key that never appeared. toJson writes all four keys in
 * a fixed order. The list and int adapters are built once from the given Moshi and reused on every
 * call.
 */
package com.lanrilor.privacy.datamodels

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class PrivacyAPIResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PrivacyAPIResponse>() {
  /**
   * The position of each name here is the index selectName returns, 0 to 3. Reordering these names
   * means changing the when branches to match.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("WhatWeCannotSee",
      "WhatWeCollect", "HowWeCanProtectYou", "OwnershipTypeMask")

  /**
   * One adapter serves all three list fields. The last argument only labels the property in
   * Moshi's error messages.
   */
  private val listOfPrivacyItemAdapter: JsonAdapter<List<PrivacyItem>> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      PrivacyItem::class.java), emptySet(), "whatWeCannotSee")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "ownershipTypeMask")

  override fun toString(): String = "GeneratedJsonAdapter(PrivacyAPIResponse)"

  override fun fromJson(reader: JsonReader): PrivacyAPIResponse {
    // Locals start as null so that a missing key can be told apart after the loop.
    var whatWeCannotSee: List<PrivacyItem>? = null
    var whatWeCollect: List<PrivacyItem>? = null
    var howWeCanProtectYou: List<PrivacyItem>? = null
    var ownershipTypeMask: Int? = null
    reader.beginObject()
    // If a key repeats, the later value overwrites the earlier one.
    while (reader.hasNext()) {
      // Returns -1 for any key not listed in options, and that key and its value are skipped.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        // A key present with a JSON null throws here, and the message includes the reader's path.
        0 -> whatWeCannotSee = listOfPrivacyItemAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'whatWeCannotSee' was null at ${reader.getPath()}")
        1 -> whatWeCollect = listOfPrivacyItemAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'whatWeCollect' was null at ${reader.getPath()}")
        2 -> howWeCanProtectYou = listOfPrivacyItemAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'howWeCanProtectYou' was null at ${reader.getPath()}")
        3 -> ownershipTypeMask = intAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'ownershipTypeMask' was null at ${reader.getPath()}")
      }
    }
    reader.endObject()
    // Any absent key throws. For example, an object with only the three lists still fails on
    // OwnershipTypeMask.
    return PrivacyAPIResponse(
        whatWeCannotSee = whatWeCannotSee ?: throw JsonDataException(
            "Required property 'whatWeCannotSee' missing at ${reader.getPath()}"),
        whatWeCollect = whatWeCollect ?: throw JsonDataException(
            "Required property 'whatWeCollect' missing at ${reader.getPath()}"),
        howWeCanProtectYou = howWeCanProtectYou ?: throw JsonDataException(
            "Required property 'howWeCanProtectYou' missing at ${reader.getPath()}"),
        ownershipTypeMask = ownershipTypeMask ?: throw JsonDataException(
            "Required property 'ownershipTypeMask' missing at ${reader.getPath()}")
    )
  }

  override fun toJson(writer: JsonWriter, value: PrivacyAPIResponse?) {
    // Null input throws instead of writing a JSON null. Wrapping with nullSafe() allows null.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are written in the same order as in options.
    writer.beginObject()
    writer.name("WhatWeCannotSee")
    listOfPrivacyItemAdapter.toJson(writer, value.whatWeCannotSee)
    writer.name("WhatWeCollect")
    listOfPrivacyItemAdapter.toJson(writer, value.whatWeCollect)
    writer.name("HowWeCanProtectYou")
    listOfPrivacyItemAdapter.toJson(writer, value.howWeCanProtectYou)
    writer.name("OwnershipTypeMask")
    intAdapter.toJson(writer, value.ownershipTypeMask)
    writer.endObject()
  }
}
