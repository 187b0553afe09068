package com.lanrilor.privacy.ui

/*
 * Constant values containing the keys for Bundle arguments passed into the view pager fragment
 * in [DmChangePagerAdapter]
 */

/**
 * Key for the [ChangeSet.Delta] item arg for the [AWPrivacyDeviceManagementDetailChangeCommonFragment]
 * fragment in the view pager.
 */
const val DELTA_ARG_KEY = "DM_CHANGE_DELTA"

/**
 * Key for the [DmChangeType] item arg for the [AWPrivacyDeviceManagementDetailChangeCommonFragment]
 * fragment in the view pager. This is a [String] that represents the name of the [DmChangeType].
 */
const val TYPE_ARG_KEY = "DM_CHANGE_TYPE"
