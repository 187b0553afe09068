/*
 * Koin factory for AnalyticsCredentialTokenMessage. Each call constructs a new instance with no
 * arguments, so nothing is read from the scope or from the definition parameters.
 */
package com.lanrilor.app

import com.lanrilor.net.AnalyticsCredentialTokenMessage
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AnalyticsCredentialTokenMessageFactory : Lambda<AnalyticsCredentialTokenMessage>(2), Function2<Scope, DefinitionParameters, AnalyticsCredentialTokenMessage> {
    override fun invoke(scope: Scope, it: DefinitionParameters): AnalyticsCredentialTokenMessage = AnalyticsCredentialTokenMessage()
}
