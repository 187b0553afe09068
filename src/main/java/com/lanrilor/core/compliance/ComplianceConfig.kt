package com.lanrilor.core.compliance

/**
 * ComplianceConfig
 *
 * Base config object containing required params for the SDK
 */
class ComplianceConfig private constructor(
    val minLogLevel: Int,
    private val featureFlags: Map<String, Boolean>,
    val complianceAppDelegate: ComplianceAppDelegate?,
    val reporter: ComplianceStore?
) {
    /**
     * isFeatureEnabled
     *
     * Consumer sets this at configuration. Feature flags give the
     * flexibility to enable/disable specific resources according to the
     * consumers requirements
     * @param feature : name of the feature from FeatureNames
     * @return true or false if the feature was enabled or not
     */
    fun isFeatureEnabled(feature: String): Boolean {
        // A feature that was never put in the builder counts as disabled.
        return featureFlags[feature] ?: false
    }

    //builder
    class ComplianceConfigBuilder {
        /**
         * Used when setMinLogLevel is never called.
         */
        private var minLogLevel: Int = 4
        /**
         * A later putFeature for the same name overwrites the earlier flag.
         */
        private val featureFlags = linkedMapOf<String, Boolean>()
        private var delegate: ComplianceAppDelegate? = null
        private var reporter: ComplianceStore? = null

        fun build(): ComplianceConfig {
            // A copy of the builder's map is passed in, so putFeature calls made after build do not change
            // the built config's flags.
            return ComplianceConfig(minLogLevel, featureFlags.toMap(), delegate, reporter)
        }

        /**
         * Each setter returns this so calls can be chained before build.
         */
        fun setDelegate(delegate: ComplianceAppDelegate): ComplianceConfigBuilder
        {
            this.delegate = delegate
            return this
        }

        fun putFeature(feature: String, flag: Boolean) : ComplianceConfigBuilder {
            featureFlags[feature] = flag
            return this
        }

        fun setMinLogLevel(level: Int) : ComplianceConfigBuilder {
            minLogLevel = level
            return this
        }

        fun setComplianceStore(reporter: ComplianceStore) : ComplianceConfigBuilder {
            this.reporter = reporter
            return this
        }
    }
}
