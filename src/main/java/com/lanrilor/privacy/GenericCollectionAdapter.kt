package com.lanrilor.privacy

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson

/**
 * JSON adapter for Generic Collections.<br></br><br></br>
 * The adapter builds the collection by adding each item to the collection and returns the created collection instance.<br></br>
 * Items that are read as null are skipped.
 *
 *
 * @param TItem         Type of each JSON array item
 * @param TCollection   Type of the Collection
 * @param clazz         The class of each item
 * @param moshi         The current Moshi instance
 * @param createEmptyCollection    Creates the empty collection that is filled with the items
 */
internal class GenericCollectionAdapter<TItem, TCollection : MutableCollection<TItem>>(
    clazz: Class<TItem>,
    moshi: Moshi,
    private val createEmptyCollection: () -> TCollection
) : JsonAdapter<TCollection>() {

    /**
     * One item adapter is created once and reused for every element.
     */
    private val itemAdapter = moshi.adapter(clazz)

    /**
     * {@inheritDoc}
     */
    @FromJson
    override fun fromJson(reader: JsonReader): TCollection? {
        // A new collection is created on every call, so results never share state.
        val collection = createEmptyCollection()

        reader.beginArray()
        while (reader.hasNext()) {
            // Items read as null are not added, so the collection can be shorter than the JSON
            // array.
            itemAdapter.fromJson(reader)?.also { collection.add(it) }
        }
        reader.endArray()

        return collection
    }

    /**
     * {@inheritDoc}
     */
    @ToJson
    override fun toJson(writer: JsonWriter, value: TCollection?) {
        writer.beginArray()
        // A null value writes no items.
        value?.forEach {
            itemAdapter.toJson(writer, it)
        }
        writer.endArray()
    }
}
