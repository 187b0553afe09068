package com.lanrilor.privacy

/**
 * enum contains the Analytics Opt In status information of user
 *
 */
enum class AWPrivacyUserOptInStatus {
    /**
     * Constant for Analytics enabled
     */
    ENABLE_ANALYTICS,

    /**
     * Constant for Analytics disabled
     */
    DISABLE_ANALYTICS,

    /**
     * Constant for Analytics state is not defined
     */
    UNKNOWN
}
