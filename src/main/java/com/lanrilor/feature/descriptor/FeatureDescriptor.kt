/*
 * Acts as a criterion under a fixed id. Gson parses the payload into a WS1SDKDescriptor, which is
 * stored in a field. matches then passes that descriptor to an injected FeatureSB, which decides
 * eligibility.
 */
package com.lanrilor.feature.descriptor

import com.google.gson.Gson
import org.koin.core.KoinComponent
import org.koin.core.inject
import app.criteria.Criteria

class FeatureDescriptor : Criteria, KoinComponent {

    private val identifier: String = "rm.ws1sdk"
    private val gson = Gson()

    private var descriptor: WS1SDKDescriptor? = null

    override val id: String
        get() = identifier

    // Parses the payload into the descriptor; true when parsing succeeded.
    override fun parse(payload: String): Boolean {
        return try {
            descriptor = gson.fromJson(payload, WS1SDKDescriptor::class.java)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Malformed JSON or a null parse result gives false without consulting FeatureSB.
     */
    override fun matches(payload: String): Boolean {
        return if (parse(payload)) {
            descriptor?.let {
                val feature: FeatureSB by inject()
                return feature.isEligible(it)
            } ?: return false
        } else {
            false
        }
    }
}
