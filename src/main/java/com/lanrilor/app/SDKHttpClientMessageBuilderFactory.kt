/*
 * Hands back the SDKHttpClientMessageBuilder object itself instead of constructing one, so every
 * invocation returns the same shared instance.
 */
package com.lanrilor.app

import com.lanrilor.hubservices.uem.SDKHttpClientMessageBuilder
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SDKHttpClientMessageBuilderFactory : (Scope, DefinitionParameters) -> SDKHttpClientMessageBuilder {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SDKHttpClientMessageBuilder = SDKHttpClientMessageBuilder
}
