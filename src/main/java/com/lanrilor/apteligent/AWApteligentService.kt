/*
 * Bound service that lets a bridge client trigger a credential-token fetch and encrypt or decrypt
 * tokens through the SDK crypto provider. onBind hands out a LocalBinder whose getService returns
 * this instance. Every bridge method first checks isReady and throws IllegalStateException while
 * the SDK context is IDLE.
 */
package com.lanrilor.apteligent

import android.app.Service
import android.content.Intent
import android.os.Binder
import com.lanrilor.sdk.LanriLorSDKException
import com.lanrilor.sdk.context.SDKContext
import kotlin.LazyThreadSafetyMode.NONE
import org.koin.android.ext.android.get

class AWApteligentService : Service(), com.vmware.awapteligentbridge.ApteligentBridge
{
    private val binder = LocalBinder()

    // Resolved from Koin on first use and then reused; NONE means the initializer takes no lock.
    private val sdkContext: SDKContext by lazy(NONE) {
        get<SDKContext>()
    }

    inner class LocalBinder : Binder(), com.vmware.awapteligentbridge.ApteligentBridgeBinder
    {
        override fun getService() = this@AWApteligentService
    }

    override fun onBind(intent: Intent?) = binder

    @Throws(LanriLorSDKException::class)
    override fun fetchCredentialToken() {
        if (isReady()) {
            val apteligentServiceClient: ApteligentServiceClient.Helper = get()
            apteligentServiceClient.requestCredentialToken()
        } else {
            throw IllegalStateException("SDK is not ready!")
        }
    }

    // A null or blank input gives null rather than an encrypted empty value; otherwise the
    // string's UTF-8 bytes are encrypted.
    override fun encryptToken(encryptedToken: String?) = when {
        isReady() -> {
            if (encryptedToken.isNullOrBlank()) {
                null
            } else {
                sdkContext.cryptoProvider.encryptBytes(encryptedToken.toByteArray())
            }
        }
        else -> {
            throw IllegalStateException("SDK is not ready!")
        }
    }

    override fun decryptToken(token: ByteArray?) = when {
        isReady() -> {
            if (token == null || token.isEmpty()) {
                null
            } else {
                sdkContext.cryptoProvider.decrypt(token)
            }
        }
        else -> {
            throw IllegalStateException("SDK is not ready!")
        }
    }

    override fun isReady(): Boolean {
        return sdkContext.state != SDKContext.State.IDLE
    }

}
