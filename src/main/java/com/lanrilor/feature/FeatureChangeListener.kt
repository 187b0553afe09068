/*
 * Logs each feature state change by id, and logs an extra debug line when the changed feature is
 * the FIPS registrar's feature.
 */
package com.lanrilor.feature

import com.lanrilor.util.LanriLorLog

class FeatureChangeListener : Feature.FeatureStateListener {
    override fun onFeatureChanged(featureId: String) {
        val logMessage = "$featureId state changed"
        LanriLorLog.debug(TAG, logMessage)

        when (featureId) {
            FipsFeatureRegistrar.FEATURE_ID -> {
                LanriLorLog.debug(TAG, "Toggled x86 FIPS mode successfully")
            }
        }
    }

    companion object {
        private const val TAG = "FeatureChangeListener"
    }
}
