package com.lanrilor.util

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/**
 * The network change job: the receiver registered in the manifest hears a connectivity change and
 * tells the listeners the new state.
 */
@RunWith(RobolectricTestRunner::class)
class NetworkChangeReceiverTest {

    @Test
    fun connectivityChangeReachesListeners() {
        val app = RuntimeEnvironment.getApplication()
        val states = mutableListOf<Boolean>()
        val listener = NetworkUtils.NetworkChangeListener { _: Context, connected: Boolean -> states.add(connected) }
        NetworkUtils.addNetworkChangeListener(listener)
        try {
            app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            ShadowLooper.idleMainLooper()
            assertEquals(listOf(NetworkUtils.isNetworkConnected(app)), states)
        } finally {
            NetworkUtils.removeNetworkChangeListener(listener)
        }
    }
}
