package com.lanrilor.util

import android.content.Context

/**
 * The last known network access of the app, refreshed at start and on each connectivity change
 * (NetworkChangeReceiver).
 */
object NetworkAccessState {
    @Volatile
    private var networkState: Int = NetworkUtils.NETWORK_NONE

    @JvmStatic
    fun refreshNetworkAccess(context: Context) {
        networkState = NetworkUtils.getNetworkState(context)
        LanriLorLog.debug("NetworkAccessState", "network state $networkState")
    }

    @JvmStatic
    fun hasNetworkAccess(): Boolean = networkState != NetworkUtils.NETWORK_NONE
}
