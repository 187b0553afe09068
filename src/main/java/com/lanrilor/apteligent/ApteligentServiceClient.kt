/*
 * Binds to a service inside this app's own package, waits up to two seconds for the connection,
 * and keeps the resulting IApteligentService in a shared field. The nested Helper gets this client
 * from Koin and uses it to hand over a credential token fetched by
 * AnalyticsCredentialTokenMessage, to ask for a refresh, or to clear the token. The three Helper
 * methods are linked by the preference flag "is_apteligent_token_fetched". requestCredentialToken
 * writes it, refreshToken and resetTokenForTenantMode act only while it is true, and the reset
 * removes it.
 */
package com.lanrilor.apteligent

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import app.queue.AsyncDispatcher
import com.lanrilor.app.ComponentMarker
import com.lanrilor.net.AnalyticsCredentialTokenMessage
import com.lanrilor.sdk.LanriLorSDKException
import com.lanrilor.sdk.SDKStatusCode
import com.lanrilor.sdk.context.SDKContext
import com.lanrilor.sdk.context.SDKContextHolder
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel
import com.lanrilor.util.Logger
import com.vmware.awapteligentbridge.ApteligentServiceBinder
import com.vmware.awapteligentbridge.IApteligentService
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import kotlin.LazyThreadSafetyMode.NONE
import org.koin.core.KoinComponent
import org.koin.core.get

/**
 * This class is used to bind to the apteligent service of this app.
 * Once the service is bound, it exposes the IApteligentService interface
 * which is used to pass the apteligent credential token.
 */
@ComponentMarker
open class ApteligentServiceClient : KoinComponent {
    /**
     * Resolved from Koin on first use; with NONE the lazy initializer takes no lock.
     */
    private val context: Context by lazy(NONE) {
        get<Context>()
    }

    /**
     * Stays null until onServiceConnected gets an ApteligentServiceBinder; with any other binder
     * type the as? cast yields null.
     */
    @set:VisibleForTesting
    var service: IApteligentService? = null
    /**
     * Together with service, this keeps bindService from starting another bind while one is held
     * or in progress.
     */
    private var binding = false
    /**
     * Replaced before each bind, so every bind waits for its own connect or disconnect.
     */
    @Volatile
    private var connectLatch = CountDownLatch(1)

    /**
     * Both callbacks update service and binding first, then release the latch that a waiting
     * bindService is blocked on.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            service = (binder as? ApteligentServiceBinder)?.getApteligentService()
            binding = true
            // The latch is read when the callback runs, so it is the one installed by the latest
            // bindService.
            connectLatch.countDown()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            service = null
            binding = false
            connectLatch.countDown()
        }
    }

    @WorkerThread
    fun bindService() {
        if (service == null && !binding) {
            // The lock is on the class object, so it is shared by every instance.
            synchronized(ApteligentServiceClient::class) {
                binding = true
                val latch = CountDownLatch(1)
                // The new latch is published before binding starts, so this bind's callback counts
                // down this latch and not an older one.
                connectLatch = latch
                val serviceIntent = Intent("com.vmware.apteligentAwService")
                // The action is matched only against this app's own package.
                serviceIntent.setPackage(context.packageName)
                context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)
                // If no callback arrives within two seconds, the method returns anyway and service
                // may still be null; callers test it with ?.
                latch.await(2, TimeUnit.SECONDS)
            }
        }
    }

    /**
     * Helper that requests the credential token and passes it to the bound service.
     * It also asks the service to refresh the token and resets the token for the per tenant mode.
     */
    @ComponentMarker
    open class Helper : KoinComponent {

        val sdkContext: SDKContext by lazy(NONE) {
            get<SDKContext>()
        }

        @Throws(LanriLorSDKException::class)
        fun requestCredentialToken() {
            // This precondition throws on the caller's thread, before any work is handed to
            // AsyncDispatcher.
            if (sdkContext.state == SDKContext.State.IDLE) {
                throw LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_MUST_INIT_FIRST)
            }
            AsyncDispatcher.launch {
                val analyticsCredentialTokenMessage: AnalyticsCredentialTokenMessage = get()
                val apteligentServiceClient: ApteligentServiceClient = get()
                apteligentServiceClient.bindService()
                // If no service is bound after the wait, no token is requested at all.
                apteligentServiceClient.service?.let { service ->
                    analyticsCredentialTokenMessage.send()
                    // Both conditions must hold. For example, a 200 response with a blank token
                    // goes to the error branch.
                    if (analyticsCredentialTokenMessage.responseStatusCode == HttpsURLConnection.HTTP_OK &&
                        !analyticsCredentialTokenMessage.token.isNullOrBlank()
                    ) {
                        // The service's boolean answer becomes the preference flag that later
                        // gates refresh and reset.
                        val isTokenSetToAgent =
                            service.setCredentialToken(analyticsCredentialTokenMessage.token, IApteligentService.StatusCode.SUCCESS)
                        // Only the token's hash code is logged, or 0 if the token is null.
                        Logger.debug(
                            "ApteligentServiceClient",
                            "Credential token fetched. Hash code: ${analyticsCredentialTokenMessage.token?.hashCode()
                                ?: 0}"
                        )
                        sdkContext.consolePreferences.edit()
                            .putBoolean("is_apteligent_token_fetched", isTokenSetToAgent)
                            .apply()
                    } else {
                        // The service is told about the failure, and the preference flag is left
                        // as it was.
                        service.setCredentialToken(null, IApteligentService.StatusCode.SERVER_ERROR)
                        Logger.error(
                            "ApteligentServiceClient",
                            "Error fetching lanrilor credentials" +
                                " token from device services. Response code: " +
                                "${analyticsCredentialTokenMessage.responseStatusCode}" +
                                " and Refresh token: Not available"
                        )
                    }
                }
            }
        }

        @WorkerThread
        fun refreshToken(): Void? {
            val consolePreferences = sdkContext.consolePreferences
            val sdkDataModel: SDKDataModel = get()
            val apteligentServiceClient: ApteligentServiceClient = get()
            val isTokenRequested =
                consolePreferences.getBoolean("is_apteligent_token_fetched", false)
            // A refresh happens only when a token was accepted earlier and the data model reports
            // first-time initialization.
            if (isTokenRequested && sdkDataModel.isFirstTimeInitialized()) {
                apteligentServiceClient.bindService()
                apteligentServiceClient.service?.refreshCredentialToken()
            }
            // The Void? return type only carries null.
            return null
        }

        @WorkerThread
        fun resetTokenForTenantMode(): Void? {
            val consolePreferences = sdkContext.consolePreferences
            val apteligentServiceClient: ApteligentServiceClient = get()
            val isTokenRequested =
                consolePreferences.getBoolean("is_apteligent_token_fetched", false)
            if (isTokenRequested) {
                apteligentServiceClient.bindService()
                apteligentServiceClient.service?.let { service ->
                    service.setCredentialToken(null, IApteligentService.StatusCode.RESET_PER_TENANT_MODE)
                    // The flag is removed with commit, a synchronous write. This happens only when
                    // a service was bound and told to reset.
                    SDKContextHolder.getInstance().consolePreferences.let { preferences ->
                        preferences.edit()
                            .remove("is_apteligent_token_fetched")
                            .commit()
                    }
                }
            }
            return null
        }
    }
}
