/*
 * Builds compromised-device and offline-access policy objects from SDK settings, and both getters
 * return null until the data model has SDK settings. Each property reads the current TypedSettings
 * from the SDKContext on every access, so values follow settings changes without rebuilding the
 * policy object. Disconnect time is stored in and read from SDKDataModel.
 */
package com.lanrilor.core.compliance

import com.lanrilor.core.compliance.policy.CompromisedProtectionTask
import com.lanrilor.core.compliance.policy.OfflineAccessTask
import com.lanrilor.sdk.configuration.TypedSettings
import com.lanrilor.sdk.context.SDKContext
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel
import org.koin.core.KoinComponent
import org.koin.core.get
import org.koin.core.inject

object AWRestrictionPolicies: KoinComponent {
    private val dataModel by inject<SDKDataModel>()

    private val sdkConfiguration: TypedSettings
        get() = get<SDKContext>().sdkSettings

    fun getCompromisedPolicy(): CompromisedProtectionTask.CompromisedProtectionPolicy? {
        return when {
            dataModel.hasSdkSettings() -> CompromisedPolicyImpl()
            else -> null
        }
    }

    fun getOfflineAccessPolicy(): OfflineAccessTask.OfflineAccessPolicy? {
        return when {
            dataModel.hasSdkSettings() -> OfflineAccessPolicyImpl()
            else -> null
        }
    }

    class CompromisedPolicyImpl internal constructor() : CompromisedProtectionTask.CompromisedProtectionPolicy() {
        /**
         * Defaults to false when the CompromisedPoliciesV2 bundle is empty or lacks
         * CompromisedProtection. Any string other than "true", ignoring case, also gives false.
         */
        override fun isClearOnCompromise(): Boolean {
            var toReturn = false
            val rootDetectionBundle = sdkConfiguration.getFirstBundle("CompromisedPoliciesV2")
            if (rootDetectionBundle.size() > 0) {
                    rootDetectionBundle.getString("CompromisedProtection")?.let {
                    toReturn = java.lang.Boolean.parseBoolean(it)
                }
            }
            return toReturn
        }
    }

    class OfflineAccessPolicyImpl internal constructor() : OfflineAccessTask.OfflineAccessPolicy() {
        override val offlineAllowed: Boolean get() {
            // Offline access is allowed by default, and only an explicit EnableOfflineAccess value
            // other than "true" turns it off.
            var toReturn = true
            val offlineAccessBundle = sdkConfiguration.getFirstBundle("OfflineAccessPoliciesV2")

            if(offlineAccessBundle.size() > 0){
                (offlineAccessBundle.getString("EnableOfflineAccess"))?.let {
                    toReturn = java.lang.Boolean.parseBoolean(it)
                }
            }
            return toReturn
        }

        override var disconnectTime: Long
            get() = dataModel.getNetworkDisconnectTime()
            set(disconnectTime) {
                dataModel.setNetworkDisconnectTime(disconnectTime)
            }

        override val offlineLimit: Long get() {
            var toReturn: Long = 0
            val offlineAccessBundle = sdkConfiguration.getFirstBundle("OfflineAccessPoliciesV2")

            if(offlineAccessBundle.size() > 0){
                if (offlineAccessBundle.getString("MaximumPeriodAllowedOffline") != null)
                    // Non-numeric text here makes toLong throw NumberFormatException out of the
                    // getter.
                    toReturn = offlineAccessBundle.getString("MaximumPeriodAllowedOffline")!!.toLong()

                // Positive values are multiplied by 1000, so "3600" gives 3600000. Zero or
                // negative values are returned unchanged, and an empty bundle gives 0.
                if (toReturn > 0)
                    toReturn *= 1000
            }
            return toReturn
        }
    }
}
