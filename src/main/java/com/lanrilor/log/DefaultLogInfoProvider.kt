/*
 * Supplies a LogInfoProvider at level Log.VERBOSE that hands out LogFileCollector listeners and
 * reads the SDK manager's logging settings.
 */
package com.lanrilor.log

import android.content.Context
import android.util.Log
import com.lanrilor.sdk.SDKManager
import com.lanrilor.sdk.profile.ProfileStateFlags
import kotlin.coroutines.Continuation

object DefaultLogInfoProvider:LogInfoProvider {
    override val logLevel: Int = Log.VERBOSE
    override fun getLogRequestListenerImpl(context: Context, continuation: Continuation<List<String>>?): LogFileCollector {
        return LogFileCollector(context, continuation)
    }

    override fun getLoggingProfile(
        context: Context,
        sdkManager: SDKManager?
    ): ProfileStateFlags {
        // A null manager, null settings or any exception while reading them all yield default
        // ProfileStateFlags.
        return try{
            sdkManager?.loggingSettings?: ProfileStateFlags()
        }
        catch(e: Exception){
            ProfileStateFlags()
        }
    }

}
