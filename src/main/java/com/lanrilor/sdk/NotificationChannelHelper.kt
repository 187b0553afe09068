/*
 * Creates and deletes notification channels through the system NotificationManager, which it takes
 * from the given context at construction. The class requires API 26 or later.
 */
package com.lanrilor.sdk

import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.O)
class NotificationChannelHelper(appContext: Context) {

    private val context = appContext

    var notificationManager: NotificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Registers a channel group with the given id and display name.
     */
    private fun createChannelGroup(id: String, name: String) {
        val notificationChannelGroup = NotificationChannelGroup(id, name)
        notificationManager.createNotificationChannelGroup(notificationChannelGroup)
    }

    /**
     * The description is set before registering, so the system records it with the channel. The
     * importance value goes straight to the NotificationChannel constructor.
     */
    fun createChannel(id: String, name: String, description: String, importance: Int) {
        val channel = NotificationChannel(id, name, importance)
        channel.apply {
            this.description = description
        }

        // Register the channel with the system
        notificationManager.createNotificationChannel(channel)
    }

    fun deleteChannel(channelID: String){
        notificationManager.deleteNotificationChannel(channelID)
    }

    /**
     * Removes the two fixed SDK channel ids, whether or not they were ever created.
     */
    fun deleteSdkChannels() {
        notificationManager.deleteNotificationChannel("sdk_framework_sso")
        notificationManager.deleteNotificationChannel("sdk_framework_admin")
    }

}
