/*
 * Immutable snapshot of a feature's value, extra properties and expiry time, with a mutable
 * builder that resolvers edit in place before build produces the next snapshot.
 */
package com.lanrilor.feature

data class FeatureState(
    val value: StateValue,
    val properties: Map<String, Any> = mapOf(),
    val expire: Long = 0,
) {

    /**
     * Copies value, expiry and properties, so a resolver starts from this state rather than from
     * empty.
     */
    fun toBuilder(): StateBuilder {
        val builder = StateBuilder()
        builder.value = this.value
        builder.expiry = this.expire
        builder.putProperties(properties)
        return builder
    }

    val isEnabled : Boolean
        get() {
            return value == StateValue.ENABLED
        }


    override fun toString(): String {
        return "State(value=$value, properties=$properties, expire=$expire)"
    }

    class StateBuilder {
        /**
         * A builder made directly, not through toBuilder, reads as UNAVAILABLE until a value is
         * set.
         */
        var value = StateValue.UNAVAILABLE
        var expiry: Long = 0
        private val properties = mutableMapOf<String, Any>()

        fun withValue(value: StateValue): StateBuilder {
            this.value = value
            return this
        }

        fun build(): FeatureState {
            return FeatureState(value, properties, expiry)
        }

        fun clearProperties() {
            properties.clear()
        }

        fun putProperties(properties: Map<String, Any>) {
            this.properties.putAll(properties)
        }
    }

}
