/*
 * Reads and writes PrivacyItem as a JSON object with Moshi, using key strings that match the @Json
 * names on PrivacyItem. fromJson walks the object once, matches each name against options, keeps
 * each value in a local and then builds the item. Four properties are required, and the four lists
 * default to empty when absent. toJson writes all eight keys in a fixed order. The three value
 * adapters come from the Moshi instance passed to the constructor.
 */
package com.lanrilor.privacy.datamodels

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * These keys are shared by options and toJson, so renaming one changes both what is read and what
 * is written.
 */
internal const val ITEM_IDENTIFIER_KEY = "ItemName"
internal const val ITEM_TITLE_KEY = "ItemImageLabel"
internal const val ITEM_SUBTITLE_KEY = "ItemMainImageLabel"
internal const val SUB_ITEMS_KEY = "SubItems"
internal const val SUB_ITEMS_VISIBLE = "SubItemsVisible"
internal const val COLLECT_SUB_ITEMS_KEY = "CollectSubItemsList"
internal const val CANNOT_SEE_SUBITEM_KEY = "CannotSeeSubItemsList"
internal const val PRIVACY_PROTECTED_ICON_KEY = "ProtectActionSubItemsList"

public class PrivacyItemJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PrivacyItem>() {

    /**
     * selectName returns the position of a matched key in this list, or -1 if none matches, so
     * this order must match the branch numbers in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        ITEM_IDENTIFIER_KEY, ITEM_TITLE_KEY, ITEM_SUBTITLE_KEY, SUB_ITEMS_KEY, SUB_ITEMS_VISIBLE, COLLECT_SUB_ITEMS_KEY, CANNOT_SEE_SUBITEM_KEY, PRIVACY_PROTECTED_ICON_KEY)

    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "identifier")
    private val listOfPrivacySubItemAdapter = moshi.adapter<List<PrivacySubItem>>(
        Types.newParameterizedType(List::class.java, PrivacySubItem::class.java), emptySet(), "subItems")
    private val booleanAdapter = moshi.adapter<Boolean>(Boolean::class.java, emptySet(), "subItemsVisible")

    override fun toString(): String {
        return "GeneratedJsonAdapter(PrivacyItem)"
    }

    override fun fromJson(reader: JsonReader): PrivacyItem {
        // beginObject fails if the next token is not an object, so an array or a scalar is
        // rejected before any field is read.
        reader.beginObject()
        var identifier: String? = null
        var title: String? = null
        var subTitle: String? = null
        var subItems: List<PrivacySubItem>? = null
        // Each local stays null until its key is seen, which tells a missing key apart from a
        // present one.
        var subItemsVisible: Boolean? = null
        var collectSubItemsList: List<PrivacySubItem>? = null
        var cannotSeeSubItemsList: List<PrivacySubItem>? = null
        var protectActionSubItemsList: List<PrivacySubItem>? = null

        while (reader.hasNext()) {
            // An explicit JSON null for any known key throws at once, even for the lists. Only a
            // list whose key is absent falls back to empty below.
            when (reader.selectName(options)) {
                0 -> identifier =
                    stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'identifier' was null at ${reader.path}")

                1 -> title =
                    stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'title' was null at ${reader.path}")

                2 -> subTitle = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'subTitle' was null at ${reader.path}")

                3 -> subItems =
                    listOfPrivacySubItemAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'subItems' was null at ${reader.path}")

                4 -> subItemsVisible = booleanAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'subItemsVisible' was null at ${reader.path}")

                5 -> collectSubItemsList =  listOfPrivacySubItemAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'collectSubItemsList' was null at ${reader.path}")

                6 -> cannotSeeSubItemsList =  listOfPrivacySubItemAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'cannotSeeSubItemsList' was null at ${reader.path}")

                7 -> protectActionSubItemsList =  listOfPrivacySubItemAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'protectActionSubItemsList' was null at ${reader.path}")

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A missing identifier, title, subTitle or subItemsVisible throws with the path of the
        // object just closed. A missing list becomes an empty list, matching the constructor
        // defaults.
        return PrivacyItem(
            identifier = identifier
                ?: throw JsonDataException("Required property 'identifier' missing at ${reader.path}"),
            title = title ?: throw JsonDataException("Required property 'title' missing at ${reader.path}"),
            subTitle = subTitle
                ?: throw JsonDataException("Required property 'subTitle' missing at ${reader.path}"),
            subItems = subItems ?: listOf(),
            subItemsVisible = subItemsVisible
                ?: throw JsonDataException("Required property 'subItemsVisible' missing at ${reader.path}"),
            collectSubItemsList = collectSubItemsList ?: listOf(),
            cannotSeeSubItemsList = cannotSeeSubItemsList ?: listOf(),
            protectActionSubItemsList = protectActionSubItemsList ?: listOf(),

            )
    }

    override fun toJson(writer: JsonWriter, value: PrivacyItem?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every property is written, so empty lists appear as [] rather than being left out, and
        // fromJson reads the output back unchanged.
        writer.beginObject()
        writer.name(ITEM_IDENTIFIER_KEY)
        stringAdapter.toJson(writer, value.identifier)
        writer.name(ITEM_TITLE_KEY)
        stringAdapter.toJson(writer, value.title)
        writer.name(ITEM_SUBTITLE_KEY)
        stringAdapter.toJson(writer, value.subTitle)
        writer.name(SUB_ITEMS_KEY)
        listOfPrivacySubItemAdapter.toJson(writer, value.subItems)
        writer.name(SUB_ITEMS_VISIBLE)
        booleanAdapter.toJson(writer, value.subItemsVisible)
        writer.name(COLLECT_SUB_ITEMS_KEY)
        listOfPrivacySubItemAdapter.toJson(writer, value.collectSubItemsList)
        writer.name(CANNOT_SEE_SUBITEM_KEY)
        listOfPrivacySubItemAdapter.toJson(writer, value.cannotSeeSubItemsList)
        writer.name(PRIVACY_PROTECTED_ICON_KEY)
        listOfPrivacySubItemAdapter.toJson(writer, value.protectActionSubItemsList)
        writer.endObject()
    }
}
