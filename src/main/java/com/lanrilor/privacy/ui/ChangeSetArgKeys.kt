package com.lanrilor.privacy.ui

/*
 * Constant values containing keys for Bundle arguments passed into fragments retrieving data
 * from a [ChangeSet] instance
 */

/**
 * Key for the [com.lanrilor.privacy.changeNotification.ChangeSet] item arg for the
 * [DeviceManagementChangesFragment] fragment.
 */
const val CHANGE_SET_ARG_KEY = "CHANGE_SET"
