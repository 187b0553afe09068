/*
 * Wires a DefaultDistrustHandler from five scope-resolved dependencies: network reachability, the
 * SSL pinning context, the pinning state, the failure reporter and the trust service.
 */
package com.lanrilor.app

import com.lanrilor.certpinning.DefaultDistrustHandler
import com.lanrilor.certpinning.CertFailureReporter
import com.lanrilor.certpinning.NetworkReachability
import com.lanrilor.certpinning.PinningState
import com.lanrilor.certpinning.SSLPinningContext
import com.lanrilor.certpinning.service.SslPinningTrustService
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object DefaultDistrustHandlerFactory : Lambda<DefaultDistrustHandler>(2), Function2<Scope, DefinitionParameters, DefaultDistrustHandler> {
    /**
     * Each argument is resolved independently. PinningState is requested here and again by the
     * CertFailureReporter and SslPinningTrustService factories, so whether all three share one
     * state depends on how PinningState is defined.
     */
    override fun invoke(scope: Scope, it: DefinitionParameters): DefaultDistrustHandler = DefaultDistrustHandler(
        networkCheck = scope.get<NetworkReachability>(),
        pinningContext = scope.get<SSLPinningContext>(),
        state = scope.get<PinningState>(),
        reporter = scope.get<CertFailureReporter>(),
        sslPinningTrustService = scope.get<SslPinningTrustService>()
    )
}
