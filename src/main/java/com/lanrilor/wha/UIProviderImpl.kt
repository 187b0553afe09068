package com.lanrilor.wha

import android.app.Application
import com.lanrilor.core.compliance.AppLifecycleDelegate
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations
import com.vmware.ws1.wha.ui.BlockUI
import com.vmware.ws1.wha.ui.BlockingHost
import org.koin.java.KoinJavaComponent

/**
 * class responsible to provide various interface
 * interactions with WorkHourAccess Sdk
 * library.
 */
class UIProviderImpl : BlockingHost {
    override fun getCustomBlockUI(): BlockUI? {
        val application: Application = KoinJavaComponent.get(Application::class.java)
        // Assumes the Application implements SdkContextOperations.BlockUiProvider; any other
        // Application type throws ClassCastException here.
        return (application as SdkContextOperations.BlockUiProvider).customBlockUI
    }

    /**
     * Delegates to the shared lifecycle tracker, so the answer reflects the whole app, not a
     * single screen.
     */
    override fun isAppInForeground(): Boolean {
        return KoinJavaComponent.get(AppLifecycleDelegate::class.java).isAppInForeground
    }
}
