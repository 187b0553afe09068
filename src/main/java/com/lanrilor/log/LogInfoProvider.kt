/*
 * Supplies the logging profile, a request listener that may resume a coroutine with file paths,
 * and a level used to rank providers.
 */
package com.lanrilor.log

import android.content.Context
import com.lanrilor.log.api.LogRequestListener
import com.lanrilor.sdk.SDKManager
import com.lanrilor.sdk.profile.ProfileStateFlags
import kotlin.coroutines.Continuation

interface LogInfoProvider {
    fun getLoggingProfile(
        context: Context,
        sdkManager: SDKManager? = null
    ) : ProfileStateFlags

    fun getLogRequestListenerImpl(
        context: Context,
        continuation: Continuation<List<String>>? = null
    ): LogRequestListener

    val logLevel : Int
}
