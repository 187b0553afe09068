package com.lanrilor.privacy

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Hands Moshi a [GenericCollectionAdapter] for every parameterized type whose raw type is
 * [collectionClass] (e.g. ArrayList<PrivacyItem>), building each collection with [createEmptyCollection].
 */
internal class CollectionAdapterFactory<TCollection : MutableCollection<Any>>(
    private val collectionClass: Class<*>,
    private val createEmptyCollection: () -> TCollection
) : JsonAdapter.Factory {

    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        if (annotations.isNotEmpty() || type !is ParameterizedType || Types.getRawType(type) != collectionClass) {
            return null
        }
        @Suppress("UNCHECKED_CAST")
        val itemClass = Types.getRawType(type.actualTypeArguments[0]) as Class<Any>
        return GenericCollectionAdapter(itemClass, moshi, createEmptyCollection).nullSafe()
    }
}
