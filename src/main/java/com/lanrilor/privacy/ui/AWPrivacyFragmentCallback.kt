package com.lanrilor.privacy.ui

import android.os.Bundle

/**
 * Implemented by the activity hosting the privacy fragments: moves to the screen of the target
 * type, handing it the arguments.
 */
interface AWPrivacyFragmentCallback {
    fun navigate(
        addToBackStack: Boolean,
        currentType: AWPrivacyFragmentsType,
        targetType: AWPrivacyFragmentsType,
        args: Bundle? = null
    )
}
