package com.lanrilor.feature

import androidx.fragment.app.Fragment

/**
 * Gives a feature's utility UI its hosting fragment and a way to accept or reject a pending
 * change.
 */
interface FeatureHost {
    /**
     * Returns the [Fragment] that hosts utility UI for a [Feature].
     */
    fun getFragment(): Fragment

    /**
     * Confirm a change to apply to a [Feature].
     */
    fun confirm()

    /**
     * Cancel a change to apply to a [Feature].
     */
    fun cancel()
}
