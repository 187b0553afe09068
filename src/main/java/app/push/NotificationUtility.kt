package app.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import androidx.annotation.WorkerThread
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.lanrilor.bizlib.command.CommandSendConfig
import com.lanrilor.core.R as AwResources
import com.lanrilor.sdk.LanriLorSDKException
import com.lanrilor.sdk.NotificationChannelHelper
import com.lanrilor.sdk.SDKStatusCode
import com.lanrilor.sdk.context.SDKContext
import com.lanrilor.sdk.context.SDKContextException
import com.lanrilor.util.LanriLorLog
import org.koin.core.KoinComponent
import kotlin.jvm.JvmStatic

/**
 * NotificationUtility is singleton implementation. You can create an instance by calling [NotificationUtility.getInstance].
 */
class NotificationUtility private constructor(private val context: Context): KoinComponent {
    companion object NotificationUtilityCompanion {

        private const val TAG = "AWNotificationUtility"
        /**
         * Holds the first context passed in; later getInstance calls ignore their context
         * argument.
         */
        private var instance: NotificationUtility? = null

        /**
         * To get the singleton instance of the NotificationUtility class.
         * @param context: To initialize the class member [context]
         * @return instance of [NotificationUtility] class
         */
        @JvmStatic
        fun getInstance(context: Context): NotificationUtility {
            // Double-checked creation, so concurrent first callers share a single instance.
            if (instance == null) {
                synchronized(NotificationUtility::class.java) {
                    if (instance == null) {
                        instance = NotificationUtility(context)
                    }
                }
            }
            return instance!!
        }
    }

    /**
     * Process the commands if the SDK is initialized, otherwise show a notification.
     */
    private fun processCommands() {
        // Commands run on the calling thread via run(), not on a new thread; both failure causes
        // lead to the same notification.
        if (context is CommandSendConfig && isSdkInitialized()){
            context.getSendThread().run()
        }else{
            LanriLorLog.warn(TAG, "Application class needs to implement CommandSendConfig to check for commands or unable to initialize SDK")
            showInitFailureNotification()
        }
    }

    /**
     * Show the notification
     */
    private fun showInitFailureNotification() {
        // Throws if the package has no launch intent; SINGLE_TOP reuses a top activity instead of
        // stacking a copy.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        // The channel id must match the channel created below for API 26 and up, or the
        // notification is dropped there.
        val appChannelID = "sdk_framework_admin"

        val builder = NotificationCompat.Builder(context, appChannelID).apply {
            setContentTitle(context.getString(AwResources.string.awsdk_push_notification_msg_title))
            setStyle(NotificationCompat.BigTextStyle().bigText(context.getString(AwResources.string.awsdk_push_notification_msg_for_sdk_unable_to_init)))
            setSmallIcon(AwResources.drawable.generic_notification)
            setContentText(context.getString(AwResources.string.awsdk_push_notification_msg_content))
            setContentIntent(pendingIntent)
            setAutoCancel(true)
        }

        // Channels exist only from Android O; older versions ignore the channel id.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannelHelper = NotificationChannelHelper(context)
            notificationChannelHelper.createChannel(appChannelID,
                    context.getString(AwResources.string.awsdk_admin_notification_channel_name),
                    context.getString(AwResources.string.awsdk_admin_notification_channel_des),
                    NotificationManager.IMPORTANCE_DEFAULT)

        }
        // A fixed id of 0 replaces any earlier init-failure notification instead of adding
        // another.
        NotificationManagerCompat.from(context).notify(0, builder.build())
    }

    private fun getSdkContext(): SDKContext {
        return getKoin().get()
    }

    private fun isSdkInitialized(): Boolean {
        val sdkContext = getSdkContext()
        return sdkContext.state != SDKContext.State.IDLE
    }


    /**
     * This API should be called when the push notification from the vendor is received by the device.
     * If the SDK is not initialized yet, a notification with a message about the SDK initialization issue is shown.
     * If the SDK is already initialized, the commands are fetched and processed immediately.
     */
    @WorkerThread
    fun sendNotification(title: String, body: String, payload: Map<String, *>?) {
        processCommands()
    }

    /**
     * Stores the push token in the console preferences and schedules a beacon.
     * The SDK has to be initialized before calling this method.
     */
    @Throws(LanriLorSDKException::class)
    fun registerToken(token: String?) {
        LanriLorLog.debug(TAG, "registerToken() called")
        if (!isSdkInitialized()) {
            throw LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_MUST_INIT_FIRST)
        } else {
            // Null or empty tokens are silently skipped, leaving any stored token unchanged.
            if (!TextUtils.isEmpty(token)) {

                getSdkContext().consolePreferences.edit().putString(PushListener.TOKEN_KEY, token).apply()

                try {
                    // Beacon scheduling failure is logged only; the token stays stored.
                    getSdkContext().scheduleBeaconSampling(0)
                } catch (exception: SDKContextException) {
                    LanriLorLog.error(TAG, "Error scheduling beacon", exception)
                }
            }
        }
    }
}
