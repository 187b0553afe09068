/*
 * Creates an SslPinningTrustService from a Context and the PinningState resolved in the scope,
 * passed positionally with the Context first. CertPinningControllerFactory and
 * DefaultDistrustHandlerFactory both request this service.
 */
package com.lanrilor.app

import android.content.Context
import com.lanrilor.certpinning.PinningState
import com.lanrilor.certpinning.service.SslPinningTrustService
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SslPinningTrustServiceFactory : Lambda<SslPinningTrustService>(2), Function2<Scope, DefinitionParameters, SslPinningTrustService> {
    override fun invoke(scope: Scope, it: DefinitionParameters): SslPinningTrustService = SslPinningTrustService(scope.get<Context>(), scope.get<PinningState>())
}
