package com.lanrilor.privacy.ui

import android.content.Context
import com.lanrilor.privacy.R

/**
 * Enum for the DM change types shown in [DeviceManagementChangesFragment]
 */
enum class DmChangeType {
    /**
     * The constant names are used as string keys in the delta map and in TYPE_ARG_KEY, so renaming
     * one breaks lookups by valueOf.
     */
    DEVICE_MANAGEMENT, APP_PERMISSIONS, DATA_COLLECTION;

    /**
     * Translated text for a given enum constant shown in the tab belonging to that constant's view
     * pager item.
     */
    fun getLabel(context: Context): String {
        return when (this) {
            DEVICE_MANAGEMENT -> context.getString(R.string.ChangeNotificationTabDeviceManagement)
            APP_PERMISSIONS -> context.getString(R.string.ChangeNotificationTabPermissions)
            DATA_COLLECTION -> context.getString(R.string.ChangeNotificationTabDataCollection)
        }
    }

    /**
     * Translated text as Pair<`statusTrue`, `statusFalse`> representing the true and false
     * status labels for delta items belonging to the given enum constant.
     */
    fun getStatusLabels(context: Context): Pair<String, String> {
        // Device management items read as collected or not; permissions and data collection items
        // read as added or removed.
        return when (this) {
            DEVICE_MANAGEMENT -> Pair(
                context.getString(R.string.Collected),
                context.getString(R.string.NotCollected))
            APP_PERMISSIONS,
            DATA_COLLECTION -> Pair(
                context.getString(R.string.Added),
                context.getString(R.string.Removed))
        }
    }
}
