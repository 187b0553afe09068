package com.lanrilor.core.compliance

/**
 * FeatureNames
 *
 * Class to mechanize the feature names that are used for enabling/disabling
 * compliance tasks
 */
object FeatureNames {
    /**
     * Key passed to putFeature and isFeatureEnabled for the inactivity task.
     */
    const val INACTIVITY_FEATURE_KEY = "EnableInactivityComplianceFeature"
}
