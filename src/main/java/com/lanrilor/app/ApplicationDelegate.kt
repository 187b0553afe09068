/*
 * Declares the contract an application delegate fulfils, merging the interfaces it extends into
 * one type and adding lifecycle hooks of its own. AWApplication calls these hooks on its delegate:
 * attachContext from attachBaseContext, initialize from onCreate, and resolveSystemService from
 * getSystemService.
 */
package com.lanrilor.app

import android.app.Application
import com.lanrilor.bizlib.beacon.BeaconFactory
import com.lanrilor.bizlib.command.CommandSendConfig
import com.lanrilor.certpinning.SSLPinningContext
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent
import com.lanrilor.login.branding.BrandingHost
import com.lanrilor.mutualtls.StorageCallback
import com.lanrilor.sdk.configuration.ConfigurationProvider
import com.lanrilor.sdk.configuration.SettingsListener
import com.lanrilor.sdk.context.awsdkcontext.login.ManagedAppChainHost
import com.lanrilor.sdk.p2p.ChannelProvider
import com.lanrilor.storage.PreferenceErrorListener
import com.vmware.chameleon.ChameleonContext
import app.contract.CopyPasteManagerProvider
import app.push.PushListener

interface ApplicationDelegate : ConfigurationProvider , ManagedAppChainHost , ChannelProvider , CommandSendConfig , UnifiedPinComponent , PushListener , PreferenceErrorListener , BrandingHost , SettingsListener , SSLPinningContext , BeaconFactory , CopyPasteManagerProvider , StorageCallback , ChameleonContext {
    fun initializeFeatureModule()
    fun initialize(application: Application)
    fun startServices()
    fun setUpLogging()
    fun isReady(): Boolean
    fun resetSession()
    /**
     * AWApplication passes this result straight out of its own getDelegate.
     */
    fun getDelegate():ApplicationDelegate
    /**
     * This is called from attachBaseContext, before initialize.
     */
    fun attachContext(application: Application)
    /**
     * Receives the platform's service for the name, possibly null, and its return is exactly what
     * getSystemService hands to callers.
     */
    fun resolveSystemService(name: String , systemService: Any?): Any?
}
