package com.lanrilor.core.compliance

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager

/**
 * Singleton class for listening to network changes. Notifies main thread
 * when network changes are detected.
 */

@SuppressLint("StaticFieldLeak")
internal object NetworkStateMonitor {

    /**
     * A set, so adding the same listener twice still yields one callback per change; it is also
     * the lock for every read and write.
     */
    private val listeners = HashSet<NetworkListener>(0)
    private val appContext = ComplianceManager.appContext

    init {
        // Runs once, when the object is first touched; appContext must already be set or this
        // throws and the object fails to load.
        appContext!!.registerReceiver(ConnectivityChangeReceiver(), IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /**
     * Call to prepare the engine. Must be called before starting any work.
     * Loading this object registers the connectivity receiver.
     */
    @JvmStatic
    fun prepare() {
    }

    /**
     * Whether the device is connected to a network
     */
    fun isConnected(): Boolean {
        val connectivityManager = appContext!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = connectivityManager.activeNetworkInfo

        // The override wins over the real connection, so tests or callers can force either answer.
        return when {
            overrideState != 0 -> overrideState == 1
            info != null -> info.isConnected
            else -> false
        }
    }

    /**
     * Add a network listener to be notified of changes.
     */
    fun addListener(networkListener: NetworkListener) {
        synchronized(listeners) {
            listeners.add(networkListener)
        }
    }

    /**
     * Remove a network listener from being notified of changes.
     */
    fun removeListener(networkListener: NetworkListener) {
        synchronized(listeners) {
            listeners.remove(networkListener)
        }
    }

    /**
     * Listener for network changes.
     */
    interface NetworkListener {
        /**
         * Method that is run when network state changes.
         *
         * @param isNetworkConnected `true` if network is connected, `false` otherwise.
         */
        fun onNetworkStateChanged(isNetworkConnected: Boolean)
    }

    /**
     * Broadcast receiver for network changes.
     */
    private class ConnectivityChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val isNetworkConnected = isConnected()
            // Listeners run while the set is locked, so one that adds or removes a listener from
            // its callback on another thread waits until all callbacks finish.
            synchronized(listeners) {
                listeners.forEach { it.onNetworkStateChanged(isNetworkConnected) }
            }
        }
    }

    // Forces the reported state: 0 uses the real state, 1 means connected, anything else disconnected
    var overrideState = 0
}
