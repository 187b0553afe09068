package com.lanrilor.util

import android.app.Activity
import android.app.Application
import android.content.SharedPreferences
import android.os.Bundle
import com.lanrilor.sdk.context.SDKAction
import com.lanrilor.sdk.context.SDKContextHolder

/**
 * Utils class for tracking the last time the hosting app was interacted with
 */
object AppInteractionTracker {
    /**
     * Backed by the SDK console preferences, so the interaction time survives process restarts.
     */
    private val preferences: SharedPreferences
    private var lastInteractionTime: Long
    private var inForeground = false
    private var appStarted = false

    /**
     * In the foreground this reports the current time rather than a stale value, so elapsed time
     * since interaction stays near zero while the user is active.
     */
    val lastInteractionTimeWRTCurrent: Long
        /**
         * Retrieve the last interaction time of user
         * as per current time. The difference between
         * the 2 will provide the amount of time that has elapsed
         * since the last interaction
         */
        get() {
            //this is to avoid checkin based on the last interaction time while the app is in the foreground
            if (inForeground) {
                // Refreshing through the persisting setter also writes the current time to
                // preferences on every read while foregrounded.
                worksWithLastInteractionTime = System.currentTimeMillis()
            }
            return lastInteractionTime
        }

    /**
     * Registers the callbacks with a given application.
     * @param application The application to register the callbacks with.
     */
    fun registerCallbacks(application: Application) {
        application.registerActivityLifecycleCallbacks(ActivityLifecycleTracker())
    }

    /**
     * Checks if the app is in the foreground.
     * @return True if the app is in the foreground, false otherwise.
     */
    fun isInForeground(): Boolean {
        return inForeground
    }

    /**
     * Checks if the app has been started.
     * @return True if the app has been started, false otherwise.
     */
    fun isAppStarted(): Boolean {
        return appStarted
    }

    /**
     * Records a user interaction by updating the last interaction time.
     */
    fun recordInteraction() {
        worksWithLastInteractionTime = System.currentTimeMillis()
    }

    // Persists the interaction time and keeps the in-memory copy in sync
    private var worksWithLastInteractionTime: Long
        get() = lastInteractionTime
        /**
         * Writes preferences before updating memory, and apply() is asynchronous, so a process
         * kill right after may lose the stored value while memory is current.
         */
        private set(time) {
            preferences.edit().putLong("last_app_interaction_time", time).apply()
            lastInteractionTime = time
        }

    /**
     * Registered once per process by registerCallbacks, and registering twice would publish
     * nothing extra because appStarted guards the start action.
     */
    private class ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // APP_START is published only for the first activity created in this process, because
            // appStarted is never reset.
            if (!appStarted) {
                val context = SDKContextHolder.getInstance()
                context.stateManager.publishAction(SDKAction.APP_START)
                appStarted = true
            }
        }

        override fun onActivityStarted(activity: Activity) {
            //no-op
        }

        override fun onActivityResumed(activity: Activity) {
            // Any resumed activity marks foreground, and there is no activity count, so switching
            // between two activities briefly clears and resets the flag.
            inForeground = true
        }

        override fun onActivityPaused(activity: Activity) {
            inForeground = false
            // Leaving an activity stamps the interaction time, so the idle period is measured from
            // the last pause.
            worksWithLastInteractionTime = System.currentTimeMillis()
        }

        override fun onActivityStopped(activity: Activity) {
            //no-op
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            //no-op
        }

        override fun onActivityDestroyed(activity: Activity) {
            //no-op
        }
    }

    /**
     * Defaults to now when nothing is stored, so a first launch never counts as long idle.
     */
    init {
        val context = SDKContextHolder.getInstance()
        preferences = context.consolePreferences
        lastInteractionTime = preferences.getLong(
            "last_app_interaction_time",
            System.currentTimeMillis()
        )
    }
}
