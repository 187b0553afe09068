/*
 * Keeps one hub client connected for the registered services. At construction and on each
 * refreshConfig it reads the endpoint config under a mutex and installs a client: one from Koin
 * when the config is enabled, NullClient otherwise. It then connects that client and authenticates
 * it if it reports UNAUTHORIZED. Services get a provider lambda instead of the client itself, so
 * they keep up as clients are swapped.
 */
package com.lanrilor.hubservices

import androidx.annotation.VisibleForTesting
import com.lanrilor.hubservices.model.HubServiceConfig
import com.lanrilor.util.LanriLorLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.core.parameter.parametersOf
import org.koin.java.KoinJavaComponent.get
import java.security.InvalidParameterException

private const val TAG = "HUBServicesAdministrator"

class HubServicesAdministrator(
    private val configProvider: ClientConfig,
    private val authenticationService: HubService.AuthenticationService
) {

    private val serviceRegistry: ServiceRegistry = ServiceRegistry()
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val initMutex: Mutex = Mutex()

    private var client: Client = NullClient
    /**
     * Reads the field on every call, so holders always get the client installed by the most recent
     * resolveClient.
     */
    private val clientProvider: () -> Client = { client }
    private var config: HubServiceConfig = configProvider.endpoint

    private val clientStateListener: (Client.State) -> Unit = { newState ->
        LanriLorLog.debug(TAG, "client New State() called $newState")
        when (newState) {
            // Launched in the scope because this listener is not a suspend function but
            // authenticateClient is.
            Client.State.UNAUTHORIZED -> scope.launch { authenticateClient() }
            else -> Unit
        }
    }

    init {
        scope.launch { initialize(config) }
    }

    // Swaps in the client matching the current config; a disabled config falls back to NullClient.
    private fun resolveClient(): Client {
        client = if (config.enabled) {
            get<Client>(Client::class.java, parameters = { parametersOf(config.clientInfo) })
        } else {
            client.removeStateListener(clientStateListener)
            client.disconnect()
            NullClient
        }
        // Runs on both branches, so even NullClient is connected and gets the state listener.
        client.connect(config.environmentInfo, config.clientInfo)
        client.addStateListener(clientStateListener)
        return client
    }

    private suspend fun authenticateClient() {
        LanriLorLog.debug(TAG, "authenticateClient() called")
        authenticationService.setClientDelegate(clientProvider)
        authenticationService.authenticate(configProvider.credentials)
    }

    fun getService(serviceId: String): HubService? = serviceRegistry.getService(serviceId)

    @VisibleForTesting
    internal suspend fun initialize(config: HubServiceConfig) {
        LanriLorLog.debug(TAG, "initialize() called with $config")
        // The init launch and refreshConfig launches can overlap; the lock makes each config
        // assignment and its client swap finish before the next begins.
        initMutex.withLock {
            this.config = config
            with(resolveClient()) {
                when (state) {
                    // Only the state right after connecting is checked here; later UNAUTHORIZED
                    // transitions reach clientStateListener instead.
                    Client.State.UNAUTHORIZED -> authenticateClient()
                    else -> Unit
                }
            }
        }
    }

    fun refreshConfig() {
        LanriLorLog.debug(TAG, "refreshConfig() called")
        scope.launch {
            initialize(configProvider.endpoint)
        }
    }

    @Throws(InvalidParameterException::class)
    fun registerService(service: HubService) {
        // The delegate is set before registration, so the service can reach the client as soon as
        // the registry holds it.
        service.setClientDelegate(clientProvider)
        serviceRegistry.registerService(service)
    }
}
