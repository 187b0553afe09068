/*
 * Base presenter for SDK token initialisation and session clearing. The constructor builds an
 * InitTokenTask from the P2P timeout policy for the context's channel, and takes a token store
 * when the context is a UnifiedPinComponent. initializeSdk runs that task synchronously: on
 * success it resets offline attempts and marks the session authenticated, and on failure or
 * exception it asks the token store to refresh. clearAppData clears the session immediately, then
 * wipes through UnEnrollHandler after a delay on the main thread.
 */
package com.lanrilor.login.ui.presenter

import android.content.Context
import com.lanrilor.keymanagement.unifiedpin.UnifiedPinTokenChannel
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenManager
import com.lanrilor.keymanagement.unifiedpin.rotation.InitTokenTask
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel
import com.lanrilor.sdk.context.awsdkcontext.login.UnEnrollHandler
import com.lanrilor.sdk.p2p.P2PTimeoutPolicyProvider
import com.lanrilor.sdk.shareddevice.ClearReasonCode
import com.lanrilor.util.LanriLorLog
import java.util.concurrent.Callable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.parameter.parametersOf
import org.koin.java.KoinJavaComponent.get

open class SDKAuthBasePresenter(protected val context: Context) {
    protected val sdkDataModel: SDKDataModel = get(SDKDataModel::class.java)

    /**
     * Null when the context is not a UnifiedPinComponent; the refresh on failure is then skipped.
     */
    var authListener: TokenManager?
    var authCallable: Callable<Boolean>
    init {
        val component = context as? UnifiedPinComponent
        authListener = component?.getTokenStore()

        //Set up timeouts
        val policy = P2PTimeoutPolicyProvider.getInstance(context)
        val channelName = UnifiedPinTokenChannel.buildChannelId(context)
        val timeout = policy.getTimeout(channelName)
        val unit = policy.getTimeUnit(channelName)
        val retryCount = policy.getRetryCount(channelName)

        // Java constructor, so the arguments go by position: context, timeout, unit, retry count,
        // then the authentication-success and token-invalid flags.
        authCallable = InitTokenTask(context, timeout, unit, retryCount, true, true)
    }

    private fun resetAuthState() {
        sdkDataModel.setOfflineAttempts(0);
        sdkDataModel.setAuthenticated(true,true)
    }

    /**
     * Blocking call that runs [authCallable]
     * @return true if success else false
     */
    fun initializeSdk() : Boolean {
        // Exceptions are turned into false so that the refresh path still runs.
        val result = try {
            authCallable.call()
        } catch (exception: Exception) {
            LanriLorLog.error("SDKAuthBasePresenter", "Error initializing SDK", exception)
            false
        }
        if (!result) {
            authListener?.refresh()
        } else {
            resetAuthState()
        }
        return result
    }

    @JvmOverloads
    fun clearAppData(reason: ClearReasonCode = ClearReasonCode.MAX_ATTEMPT_VIOLATION) {
            sdkDataModel.clearSession(reason)
        // Each call creates a new scope that is not tied to the presenter, so the delayed wipe
        // still runs after the presenter is gone.
        CoroutineScope(Dispatchers.Main).launch {
            delay(PresenterDefaults.getClearDelay())
            // The third argument is the inverse of the stored current_sso_status, so a missing
            // value passes true.
            val handler: UnEnrollHandler = get(UnEnrollHandler::class.java) {
                parametersOf(
                    null,
                    reason,
                    !sdkDataModel.getStorage().getBoolean("current_sso_status", false)
                )
            }
            LanriLorLog.info("SDKAuthBasePresenter","clear app, reason $reason")
            handler.wipe() }
    }
}
