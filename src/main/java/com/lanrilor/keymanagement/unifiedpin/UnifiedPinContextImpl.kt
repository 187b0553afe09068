/*
 * Supplies the unified PIN collaborators for one context: each accessor returns a single instance
 * held by this object and built lazily on first use from the given context and, where needed, the
 * main looper. The pin controller is built over the token store, so asking for the controller
 * first also creates the session storage. The launch intent comes from the context itself when it
 * provides a block intent; otherwise it opens the splash activity.
 */
package com.lanrilor.keymanagement.unifiedpin

import android.content.Context
import android.content.Intent
import android.os.Looper
import com.lanrilor.keymanagement.KeyUtils
import com.lanrilor.keymanagement.unifiedpin.contract.AttemptCounter
import com.lanrilor.keymanagement.unifiedpin.contract.ChangePasscodeIntents
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinController
import com.lanrilor.keymanagement.unifiedpin.escrow.DefaultEscrowKeyManager
import com.lanrilor.keymanagement.unifiedpin.escrow.EscrowKeyManager
import com.lanrilor.keymanagement.unifiedpin.hwbacked.MasterKeyManager
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenKeyManager
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenManager
import com.lanrilor.login.ui.activity.SDKSplashActivity
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations.BlockUiProvider

class UnifiedPinContextImpl(private val context: Context) : UnifiedPinComponent {

    private val mainLooper: Looper = Looper.getMainLooper()

    /**
     * Built on first access; building it calls getTokenStore(), which initializes tokenStorage, so
     * the controller and getTokenStore() share the same TokenManager instance.
     */
    private val tokenChannel: UnifiedPinController by lazy {
        UnifiedPinTokenChannel(context, mainLooper, getTokenStore())
    }

    /**
     * The same instance is also returned by getAttemptCounter().
     */
    private val unifiedPinInputManager: UnifiedPinNotificationManager by lazy {
        UnifiedPinNotificationManager(context)
    }

    private val tokenStorage: TokenManager by lazy {
        KeyUtils.getSessionStorage(context, mainLooper)
    }

    private val changePinManager: ChangePasscodeIntents by lazy {
        DefaultTokenChangeChannel(context, mainLooper)
    }

    private val escrowKeyManager: DefaultEscrowKeyManager by lazy {
        DefaultEscrowKeyManager(context)
    }

    private val tokenFactory: TokenKeyManager by lazy {
        MasterKeyManager(context)
    }

    override fun getPinController(): UnifiedPinController = tokenChannel

    override fun getLaunchIntent(): Intent {
        // A context that is not a BlockUiProvider, or whose blockIntent is null, falls through to
        // the splash activity intent.
        val blockUi = context as? BlockUiProvider
        val intent = blockUi?.blockIntent
        if (intent != null) {
            return intent
        }
        return Intent(context, SDKSplashActivity::class.java)
    }

    override fun getTokenStore(): TokenManager = tokenStorage

    override fun getKeyManager(): TokenKeyManager = tokenFactory

    override fun getChangePasscodeIntents(): ChangePasscodeIntents = changePinManager

    override fun getEscrowManager(): EscrowKeyManager = escrowKeyManager

    override fun getAttemptCounter(): AttemptCounter = unifiedPinInputManager
}
