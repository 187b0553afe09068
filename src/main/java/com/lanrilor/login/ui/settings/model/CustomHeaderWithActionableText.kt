/*
 * Header model that adds actionable text, an optional text color and an all-caps flag, and selects
 * the actionable-text header layout.
 */
package com.lanrilor.login.ui.settings.model

import androidx.annotation.VisibleForTesting
import com.lanrilor.core.R

class CustomHeaderWithActionableText : CustomHeader() {
    var actionableText: CharSequence = ""
    var actionableTextColor: Int? = null
    var allCaps: Boolean = false

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    override fun getLayoutResId(): Int {
        return R.layout.sdk_header_view_actionable_text
    }
}
