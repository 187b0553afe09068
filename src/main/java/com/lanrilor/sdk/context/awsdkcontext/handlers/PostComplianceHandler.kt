package com.lanrilor.sdk.context.awsdkcontext.handlers

import com.lanrilor.core.compliance.ComplianceSettingsHelper
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel
import org.koin.core.KoinComponent
import org.koin.core.get

class PostComplianceHandler : SDKBaseHandler(), KoinComponent {
    override fun handle(dataModel: SDKDataModel?) {
        logStart(dataModel)
        // The next handler runs only once the compliance settings are fetched and executed, not right after this call.
        get<ComplianceSettingsHelper>().fetchComplianceSettingsAndExecute {
            proceed(dataModel)
        }
    }
}
