/*
 * Builds a CertificateManager around the SDKContext resolved from the same Koin scope, so an
 * SDKContext definition must be registered there before this runs, or the lookup fails.
 */
package com.lanrilor.app

import com.lanrilor.sdk.certificate.CertificateManager
import com.lanrilor.sdk.context.SDKContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CertificateManagerFactory : (Scope, DefinitionParameters) -> CertificateManager {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): CertificateManager {
        val sdkContext: SDKContext = scope.get()
        return CertificateManager(sdkContext)
    }
}
