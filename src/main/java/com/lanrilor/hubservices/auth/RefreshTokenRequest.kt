/*
 * Builds the GET request that renews tokens on the same path as the initial token exchange. It
 * sends no body and reports ConnectionState.Connected as its authentication type. A missing or
 * empty reply parses to null; any other reply is read as JSON into the AuthenticationResponse that
 * AuthTokenRequest also uses.
 */
package com.lanrilor.hubservices.auth

import com.lanrilor.hubservices.ConnectionState
import com.lanrilor.hubservices.HubServiceRequest
import com.lanrilor.hubservices.Method
import com.lanrilor.hubservices.auth.RefreshTokenRequestConstants.PATH
import com.google.gson.Gson
import java.io.InputStream

internal class RefreshTokenRequest(private val gson: Gson = Gson()) :
    HubServiceRequest<AuthenticationResponse> {

    override fun authenticationType(): ConnectionState.Connected {
        return ConnectionState.Connected
    }

    override fun method(): Method {
        return Method.GET
    }

    override fun processResponse(data: ByteArray?): AuthenticationResponse? {
        if (data == null || data.isEmpty()) {
            return null
        }
        return gson.fromJson(String(data), AuthenticationResponse::class.java)
    }

    override fun path(): String {
        return PATH
    }

    override fun processResponse(stream: InputStream?): AuthenticationResponse? {
        return super.processResponse(stream)
    }
}
