package com.lanrilor.sdk.context.awsdkcontext.handlers

import com.lanrilor.core.compliance.task.ComplianceManager
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel

class PostComplianceHandler : SDKBaseHandler() {
    override fun handle(dataModel: SDKDataModel?) {
        logStart(dataModel)
        // The next handler runs only from inside the compliance task, not right after this call.
        ComplianceManager.execute {
            proceed(dataModel)
        }
    }
}
