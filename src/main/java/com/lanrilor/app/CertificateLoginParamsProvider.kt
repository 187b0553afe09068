/*
 * Koin factory that builds a FetchCertificateTask from two definition parameters, the certificate
 * fetch details and a Boolean flag, and ignores the scope.
 */
package com.lanrilor.app

import com.lanrilor.login.task.FetchCertificateTask
import com.lanrilor.sdk.certificate.CertificateFetchDetails
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CertificateLoginParamsProvider : (Scope, DefinitionParameters) -> FetchCertificateTask
{
    override fun invoke(scope: Scope, params: DefinitionParameters): FetchCertificateTask
    {
        // The parameters are read by position, so callers must pass them in this order.
        val certificateDetails = params.component1<CertificateFetchDetails>()
        val isAllowNowBusyOperationsEnabled = params.component2<Boolean>()

        return FetchCertificateTask(certificateDetails, isAllowNowBusyOperationsEnabled)
    }
}
