/*
 * Creates a PinningState around the SSLPinningContext resolved from the scope, which
 * SslPinningContextFactory can supply by casting KoinBootstrap.application.
 */
package com.lanrilor.app

import com.lanrilor.certpinning.PinningState
import com.lanrilor.certpinning.SSLPinningContext
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object PinningStateFactory : Lambda<PinningState>(2), Function2<Scope, DefinitionParameters, PinningState> {
    override fun invoke(scope: Scope, it: DefinitionParameters): PinningState = PinningState(scope.get<SSLPinningContext>())
}
