package com.lanrilor.sdk.context.awsdkcontext.handlers

import app.queue.SuccessListener
import com.lanrilor.core.compliance.ComplianceSettingsHelper
import com.lanrilor.sdk.context.SDKContext
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations
import com.lanrilor.sdk.configuration.ConfigurationProvider
import com.lanrilor.util.LanriLorLog
import com.lanrilor.util.ComplianceManager
import org.koin.core.KoinComponent
import org.koin.core.get

private const val TAG = "ComplianceSettingsHandler"

internal class ComplianceSettingsHandler: SDKBaseHandler(), KoinComponent  {

    override fun handle(dataModel: SDKDataModel?) {
        logStart(dataModel)

        val context: SDKContext = get()
        val complianceSettingsHelper: ComplianceSettingsHelper = get()
        // Without ConfigurationProvider, flags cannot be read, so the chain waits for the
        // compliance settings fetch instead of checking compliance.
        if (context.getContext() !is ConfigurationProvider){
            LanriLorLog.warn(TAG, "Application needs to implement ConfigurationProvider for compliance settings fetch scheduling to work")
            context.fetchComplianceSettings(object : SuccessListener<Boolean> {
                override fun onSuccess(result: Boolean?) {
                    proceed(dataModel)
                }
            })
            return
        }

        // The app's settings policy gives the interval the compliance settings are fetched at.
        val complianceInterval = (context.getContext() as? SdkContextOperations.SdkSettingsPolicy)?.refreshInterval

        // When a wipe action is handled, the chain stops here and proceed is never called.
        if (ComplianceManager.handleWipeActions())
            return

        // The cached compliance is reapplied when no fetch starts at once.
        if (complianceInterval == null || !context.scheduleComplianceFetch(complianceInterval)){
            complianceSettingsHelper.reapplyCompliance()
        }

        proceed(dataModel)
    }
}
