/*
 * Keeps a hub service token in the TokenHolder. authenticate reuses a valid stored token, or else
 * refreshes it when a refresh token exists, or else exchanges the credentials through
 * AuthTokenRequest. Any resulting token is stored and handed to the client through a StateHandle
 * that reads from storage and invalidates through clearToken. A null result clears storage.
 */
package com.lanrilor.hubservices.auth

import android.text.TextUtils
import com.lanrilor.hubservices.Client
import com.lanrilor.hubservices.Client.RequestFlag.NoRetry
import com.lanrilor.hubservices.Client.RequestFlag.Retry
import com.lanrilor.hubservices.HubService
import com.lanrilor.hubservices.TokenHolder
import com.lanrilor.hubservices.auth.AuthenticationServiceConstants.TAG
import com.lanrilor.hubservices.model.Credentials
import com.lanrilor.hubservices.model.HttpStatusCode
import com.lanrilor.hubservices.model.HubServiceToken
import com.lanrilor.hubservices.model.TokenValidator
import com.lanrilor.util.Logger

internal class AuthenticationService(private val tokenStorage: TokenHolder) : HubService.AuthenticationService() {

    override suspend fun authenticate(credentials: Credentials) {
        var currentToken: HubServiceToken? = tokenStorage.getToken()

        // The `!= true` treats a missing token as invalid. A refresh is tried only for a stored
        // token with a non-empty refresh token; otherwise currentToken becomes null.
        if (currentToken?.let{ TokenValidator.isTokenValid(it)} != true) {
            currentToken = if(currentToken != null && !TextUtils.isEmpty(currentToken.refreshToken)) refreshToken() else null
        }

        if (!TokenValidator.isTokenValid(currentToken)) {
            Logger.info(TAG, "Authenticating HS client")
            currentToken = when (credentials) {
                is Credentials.ByteCredentials -> authenticateWithToken(credentials)
            }
        }

        if (currentToken != null) {
            tokenStorage.setToken(currentToken)
            // The handle reads storage on every get, so later setToken calls reach the client
            // without another updateToken.
            getClient().updateToken(object : Client.StateHandle {
                override fun get(): HubServiceToken? = tokenStorage.getToken()

                override fun invalidate() {
                    clearToken()
                }

            })
        }
        else {
            // With no token at all, storage is wiped, refresh token included.
            tokenStorage.clear()
        }
    }

    override fun getToken(): HubServiceToken? = tokenStorage.getToken()

    override fun clearToken() {
        val curToken = tokenStorage.getToken()
        curToken?.let {
            // Expiration is an absolute time in milliseconds, so 0 lies in the past. The token
            // then fails validation while its refresh token is kept for authenticate's refresh
            // path.
            it.expiration = 0
            tokenStorage.setToken(it)
        }
    }

    override fun isTokenValid(): Boolean = TokenValidator.isTokenValid(tokenStorage.getToken())

    private fun authenticateWithToken(credentials: Credentials.ByteCredentials): HubServiceToken? {
        var newToken: HubServiceToken? = null

        Logger.debug(TAG, "authenticateWithToken() called")

        // The request body needs clientInfo's uuid and device type. When the client is
        // disconnected or clientInfo is null, the method returns null.
        if (getClient().state != Client.State.DISCONNECTED && getClient().clientInfo != null) {
            val clientInfo = getClient().clientInfo!!

            // A null bytes value counts as empty and skips the request.
            val token = credentials.bytes ?: ByteArray(0)

            if (token.isNotEmpty()) {
                Logger.info(TAG, "Fetching JWT")

                val request = AuthTokenRequest(String(token), clientInfo)

                val response = getClient().transmit(request, NoRetry, Retry)

                val status = response.status
                val body = response.bodyValue
                when (status) {
                    // On OK, an expires_in of 3600 at time T becomes expiration T + 3,600,000. A
                    // 401 yields null, so authenticate clears storage. Any other status falls back
                    // to the stored token, which authenticate stores again even if it is invalid.
                    HttpStatusCode.OK -> newToken = body?.toTokenInfo()

                    HttpStatusCode.Unauthorized -> newToken = null
                    else -> newToken = tokenStorage.getToken()
                }
            } else {
                Logger.warning(TAG, "Token is empty. Skipping credentials request")
            }
        } else
            Logger.warning(TAG, "Client must be CONNECTED. Skipping credentials request")

        return newToken
    }

    // expiration arrives in seconds and is stored as an absolute time in milliseconds
    private fun AuthenticationResponse.toTokenInfo() = HubServiceToken(
        accessToken = access,
        refreshToken = refresh,
        expiration = System.currentTimeMillis() + expiration * 1000,
        type = tokenType
    )

    private fun refreshToken(): HubServiceToken? {
        Logger.info(TAG, "Refreshing JWT")

        val request = RefreshTokenRequest()

        // Sent with both flags, as the credential request is.
        val response = getClient().transmit(request, Retry, NoRetry)

        // A missing body value returns null, which sends authenticate on to the credential
        // exchange. A non-null token is stored at once.
        val token: HubServiceToken? = response.bodyValue?.toTokenInfo()

        token?.also {
            tokenStorage.setToken(it)
        }

        return token
    }
}
