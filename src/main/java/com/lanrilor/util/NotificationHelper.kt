@file:JvmName("NotificationHelper")

package com.lanrilor.util

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.lanrilor.core.R
import com.lanrilor.sdk.NotificationChannelHelper
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations.BlockUiProvider

/**
 * Creates the channel before returning the builder because on O and above a notification posted to
 * a missing channel is not shown.
 */
fun createNotification(
    context: Context,
    channelId: String,
    title: String,
    content: String,
    channelName: String,
    description: String,
    autoCancel: Boolean = true,
    priority: Int = NotificationCompat.PRIORITY_DEFAULT,
    importance: Int = NotificationManager.IMPORTANCE_DEFAULT
): NotificationCompat.Builder {
    val builder = NotificationCompat.Builder(context, channelId)
        .setSmallIcon(getNotificationIcon(context))
        .setContentTitle(title)
        .setContentText(content)
        .setPriority(priority)
        .setAutoCancel(autoCancel)

    // Channels only exist from O, and on older versions priority alone controls how the
    // notification is presented.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationChannelHelper(context).createChannel(
            channelId,
            channelName,
            description,
            importance
        )
    }

    return builder
}

/**
 * Returns the notification icon from the host application if a valid resource has been provided.
 * Otherwise defaults to the SDK notification icon.
 */
fun getNotificationIcon(context: Context): Int {
    var notificationIcon = R.drawable.generic_notification

    // A host context implementing BlockUiProvider supplies the icon through notificationIcon, and a
    // non-positive value is not a usable resource id.
    if (context is BlockUiProvider) {
        notificationIcon = (context as BlockUiProvider).notificationIcon
        if (notificationIcon <= 0) {
            //Resource ID invalid. Revert to default
            notificationIcon = R.drawable.generic_notification
        }
    }

    return notificationIcon
}

fun NotificationCompat.Builder.setColorAndIcon(context: Context): NotificationCompat.Builder {
    // Check if host app provided an icon resource from BlockUiProvider.
    val notificationIcon = getNotificationIcon(context)
    // A host-supplied icon gets the themed primary color, and the SDK default icon is tinted
    // black.
    val notificationColor = if (notificationIcon != R.drawable.generic_notification) {
        val attrs = intArrayOf(R.attr.awsdkApplicationColorPrimary)
        // Reads from the SDK base theme, falling back to the SDK primary color when the attribute
        // is unset.
        val a = context.applicationContext.obtainStyledAttributes(R.style.SDKBaseTheme, attrs)
        val primaryColor = a.getColor(
            0, ContextCompat.getColor(context, R.color.awsdk_colorPrimary)
        )
        // TypedArray must be recycled after reading so it returns to the shared pool.
        a.recycle()
        primaryColor
    } else {
        Color.BLACK
    }

    return this
        .setSmallIcon(notificationIcon)
        .setColor(notificationColor)
}

fun Notification.notify(context: Context, id: Int) {
    val notificationManagerCompat: NotificationManagerCompat =
        NotificationManagerCompat.from(context)
    notificationManagerCompat.notify(id, this)
}
