/*
 * Holds a feature's fixed description together with its mutable current state, which starts from
 * the default state. Assigning a state that differs from the current one calls every registered
 * listener with the feature id. An equal value is stored without any callback.
 */
package com.lanrilor.feature

import java.util.concurrent.atomic.AtomicReference

data class Feature(
    val id: String,
    val summary: String,
    val channel: FeatureChannel,
    val defaultState: FeatureState,
    val allowLocalEnablementChange: Boolean = true,
    val localEnablementListener: ((String, StateValue, FeatureHost) -> Unit)? = null
) {
    /**
     * Wraps a bare StateValue in a FeatureState, keeping local enablement allowed and no local
     * enablement listener.
     */
    constructor(
        id: String,
        summary: String,
        channel: FeatureChannel,
        state: StateValue,
    ) : this(id, summary, channel, FeatureState(state))

    private val stateHolder: AtomicReference<FeatureState> = AtomicReference(defaultState.copy())

    val featureId: String get() = id
    val defaultStateValue: FeatureState get() = defaultState
    val isLocalEnablementAllowed: Boolean get() = allowLocalEnablementChange
    val summaryText: String get() = summary
    val localEnablementListenerValue: ((String, StateValue, FeatureHost) -> Unit)? get() = localEnablementListener

    fun interface FeatureStateListener {
        /**
         * Called to notify that the state of the feature with [featureId] has changed.
         */
        fun onFeatureChanged(featureId: String)
    }

    /**
     * This is declared in the class body, so it is left out of the data class equals, hashCode and
     * copy; a copy starts with no listeners and with its state reset to the default.
     */
    private val listeners = mutableSetOf<FeatureStateListener>()

    var state: FeatureState
        get() = stateHolder.get()
        set(value) {
            val changed = value != stateHolder.get()
            stateHolder.set(value)
            if (changed) {
                notifyListeners()
            }
        }

    private fun notifyListeners() {
        listeners.forEach { it.onFeatureChanged(id) }
    }

    fun addListener(listener: FeatureStateListener) {
        listeners.add(listener)
    }
}
