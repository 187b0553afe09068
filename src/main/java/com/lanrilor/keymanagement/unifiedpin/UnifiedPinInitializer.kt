/*
 * Handler step that unregisters the compliance listener, then forwards the data model down the
 * chain only when handleWipeActions returns false; a true result stops the chain here.
 */
package com.lanrilor.keymanagement.unifiedpin

import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel
import com.lanrilor.sdk.context.awsdkcontext.handlers.SDKBaseHandler
import com.lanrilor.util.ComplianceManager

class UnifiedPinInitializer : SDKBaseHandler() {

    override fun handle(dataModel: SDKDataModel?) {
        logStart(dataModel)
        ComplianceManager.unregisterComplianceListener()
        if (!ComplianceManager.handleWipeActions()) {
            proceed(dataModel)
        }
    }
}
