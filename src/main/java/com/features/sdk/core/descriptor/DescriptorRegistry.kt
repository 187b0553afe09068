package com.features.sdk.core.descriptor

import app.criteria.Criteria

/**
 * The descriptors (criteria) feature configs name by id, registered by the modules that
 * define them.
 */
object DescriptorRegistry {

    private val descriptors = HashMap<String, Criteria>()

    @JvmStatic
    @Synchronized
    fun register(id: String, descriptor: Criteria) {
        descriptors[id] = descriptor
    }

    @JvmStatic
    @Synchronized
    fun find(id: String): Criteria? = descriptors[id]
}
