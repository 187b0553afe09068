/*
 * Supplies SSLPinningContext by casting KoinBootstrap.application, so no new object is created.
 * That object must implement SSLPinningContext, or the cast throws ClassCastException.
 */
package com.lanrilor.app

import com.lanrilor.certpinning.SSLPinningContext
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SslPinningContextFactory : Lambda<SSLPinningContext>(2), Function2<Scope, DefinitionParameters, SSLPinningContext> {
    override fun invoke(scope: Scope, it: DefinitionParameters): SSLPinningContext = KoinBootstrap.application as com.lanrilor.certpinning.SSLPinningContext
}
