/*
 * Builds the POST request that exchanges a credential token for hub service tokens. body()
 * serializes the token, the client's uuid and its device type value as UTF-8 JSON.
 * processResponse(ByteArray) parses the reply into an AuthenticationResponse with the same Gson
 * instance. authenticationType() reports ConnectionState.Idle.
 */
package com.lanrilor.hubservices.auth

import com.lanrilor.hubservices.ConnectionState
import com.lanrilor.hubservices.HubServiceRequest
import com.lanrilor.hubservices.Method
import com.lanrilor.hubservices.auth.AuthTokenRequestConstants.CONTENT_TYPE
import com.lanrilor.hubservices.auth.AuthTokenRequestConstants.PATH
import com.lanrilor.hubservices.model.ClientInfo
import com.google.gson.Gson
import java.io.ByteArrayInputStream
import java.io.InputStream

internal class AuthTokenRequest(private val token: String, private val clientInfo: ClientInfo, private val gson: Gson = Gson()): HubServiceRequest<AuthenticationResponse> {

    override fun processResponse(stream: InputStream?): AuthenticationResponse? {
        return super.processResponse(stream)
    }

    override fun path(): String {
       return PATH
    }

    override fun method(): Method {
        return Method.POST
    }

    override fun contentType(): String = CONTENT_TYPE

    override fun headers(): Set<Pair<String, String>> {
        return super.headers()
    }

    override fun authenticationType(): ConnectionState.Idle {
        return ConnectionState.Idle
    }

    /**
     * A null or empty body returns null instead of reaching Gson, so the caller gets no response
     * value.
     */
    override fun processResponse(data: ByteArray?): AuthenticationResponse? {
        if (data == null || data.isEmpty()){
            return null
        }
        return gson.fromJson(String(data), AuthenticationResponse::class.java)
    }

    override fun body(): ByteArrayInputStream {
        // deviceType.value supplies the string form that AuthenticationRequest carries.
        val request = AuthenticationRequest(token, clientInfo.uuid, clientInfo.deviceType.value)
        return gson.toJson(request).byteInputStream(Charsets.UTF_8)

    }
}
