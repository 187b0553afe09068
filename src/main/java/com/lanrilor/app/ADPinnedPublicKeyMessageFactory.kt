/*
 * Builds an ADPinnedPublicKeyMessage from a single registry URL taken from the first definition
 * parameter; the scope is not consulted, so each call yields a new message.
 */
package com.lanrilor.app

import com.lanrilor.certpinning.service.ADPinnedPublicKeyMessage
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ADPinnedPublicKeyMessageFactory : (Scope, DefinitionParameters) -> ADPinnedPublicKeyMessage {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): ADPinnedPublicKeyMessage {
        val (registryUrl: String) = parameters
        return ADPinnedPublicKeyMessage(registryUrl)
    }

}
