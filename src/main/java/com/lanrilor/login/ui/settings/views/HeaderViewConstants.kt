/*
 * Holds a single private log tag constant for header views.
 */
package com.lanrilor.login.ui.settings.views

object HeaderViewConstants {
    private const val TAG = "SdkHeaderViewWEndText"
}
