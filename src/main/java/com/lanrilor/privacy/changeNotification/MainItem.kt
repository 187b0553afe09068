package com.lanrilor.privacy.changeNotification

import android.content.Context
import android.os.Parcelable

/**
 * The main item for which a change is observed
 */
interface MainItem : Parcelable {
    fun createView(context: Context): PrivacyViewModel

    /**
     * Unique identifier
     */
    val key: String
    /**
     * Sub-items compared by ChangeDiffer; null means the item carries no sub-items, and the differ
     * overwrites this with the per-item delta.
     */
    var changes: List<PrivacyViewModelProvider>?
}
