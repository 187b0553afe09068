package com.lanrilor.feature

/**
 * Equality is generated from the constructor values only, so the held state and listeners do not
 * affect it.
 */
data class Feature(
    val id: String,
    val summary: String,
    val channel: FeatureChannel,
    val defaultState: FeatureState,
    val allowLocalEnablementChange: Boolean = true,
    val localEnablementListener: ((String, StateValue, FeatureHost) -> Unit)? = null
) {
    constructor(
        id: String,
        summary: String,
        channel: FeatureChannel,
        state: StateValue,
    ) : this(id, summary, channel, FeatureState(state))

    /**
     * Starts from a copy of defaultState, so later state changes leave defaultState untouched.
     */
    private val stateHolder: l.b.k_2<FeatureState> = l.b.d.j(defaultState.copy())

    fun interface FeatureStateListener {
        /**
         * Called to notify that the state of the feature with [featureId] has changed.
         */
        fun onFeatureChanged(featureId: String)
    }

    private val listeners = mutableSetOf<FeatureStateListener>()

    fun getState(): FeatureState = stateHolder.d()

    fun setState(value: FeatureState) {
        // Compared before storing, so listeners fire only when the value actually differs.
        val changed = value != stateHolder.d()
        stateHolder.g(value)
        if (changed) {
            notifyListeners()
        }
    }

    private fun notifyListeners() {
        listeners.forEach { it.onFeatureChanged(id) }
    }

    /**
     * Backed by a set, so adding the same listener twice still notifies it once.
     */
    fun addListener(listener: FeatureStateListener) {
        listeners.add(listener)
    }
}
