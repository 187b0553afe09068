/*
 * Assembles a CertPinningController from the PinningState and the SslPinningTrustService found in
 * the scope.
 */
package com.lanrilor.app

import com.lanrilor.certpinning.CertPinningController
import com.lanrilor.certpinning.PinningState
import com.lanrilor.certpinning.service.SslPinningTrustService
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CertPinningControllerFactory : Lambda<CertPinningController>(2), Function2<Scope, DefinitionParameters, CertPinningController> {
    /**
     * Resolving this definition also resolves the trust service, and SslPinningTrustServiceFactory
     * asks for a PinningState too. How PinningState is defined in the scope decides whether both
     * objects receive the same state instance.
     */
    override fun invoke(scope: Scope, it: DefinitionParameters): CertPinningController = CertPinningController(
        state = scope.get<PinningState>(),
        trustService = scope.get<SslPinningTrustService>()
    )
}
