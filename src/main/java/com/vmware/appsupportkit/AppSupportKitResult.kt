package com.vmware.appsupportkit

/**
 * Carries the outcome type plus optional free-text detail; additionalInfo stays null unless a
 * caller sets it.
 */
class AppSupportKitResult(appSupportKitResultType: AppSupportKitResultType) {
    var appSupportKitResultType: AppSupportKitResultType = appSupportKitResultType
    var additionalInfo: String? = null
}
