/*
 * Supplies logging configuration: a fixed level, a listener built from a context and optional
 * continuation, and a profile read from SDK settings. The profile comes from the Koin-resolved
 * SDKContext, not from the method's arguments.
 */
package com.lanrilor.log

import android.content.Context
import com.lanrilor.sdk.SDKManager
import com.lanrilor.sdk.context.SDKContext
import com.lanrilor.sdk.profile.ProfileStateFlags
import kotlin.coroutines.Continuation
import org.koin.core.KoinComponent

object SdkLogInfoProvider : LogInfoProvider,KoinComponent {
    override val logLevel: Int = 1
    override fun getLogRequestListenerImpl(context: Context, continuation: Continuation<List<String>>?): LogRequestListenerImpl {
        return LogRequestListenerImpl(context, continuation)
    }

    override fun getLoggingProfile(
        context: Context,
        sdkManager: SDKManager?
    ): ProfileStateFlags {
        val settings = ProfileStateFlags()
        val context= getKoin().get<SDKContext>()
        // An idle SDK yields the default profile untouched.
        if( context.state == SDKContext.State.IDLE) return settings
        // Without a LoggingSettingsV2 bundle the defaults are returned; flags are true only for
        // the text "true", ignoring case.
        context.sdkSettings.getFirstBundle("LoggingSettingsV2")?.also { bundle ->
            val enabled = bundle.getString("EnableLogging", "false").toBoolean()
            settings.isEnabled = enabled
            // Returning early keeps mode and lock at their defaults when logging is off.
            if (!enabled)
                return settings
            // A missing or non-numeric LoggingLevel leaves the mode at its default.
            bundle.getString("LoggingLevel", "false").toIntOrNull()?.let { settings.setMode(it) }
            settings.isLocked = bundle.getString("SendLogsOverWifi", "false").toBoolean()
        }
        return settings
    }

}
