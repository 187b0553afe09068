/*
 * Carries the outcome type and user opt-in status that notifyResult hands to
 * PrivacyResultCallback.
 */
package com.lanrilor.privacy

class PrivacyResult constructor(
    privacyResultType: AWPrivacyResultType, privacyUserOptInStatus: AWPrivacyUserOptInStatus
) {
    var resultType: AWPrivacyResultType = privacyResultType
    var optInStatus: AWPrivacyUserOptInStatus = privacyUserOptInStatus
}
