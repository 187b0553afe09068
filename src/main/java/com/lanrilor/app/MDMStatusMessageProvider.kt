/*
 * Koin factory that builds an MDMStatusV1Message from three positional String parameters, host,
 * path and tokenPair, and passes them to the constructor in that order.
 */
package com.lanrilor.app

import com.lanrilor.net.MDMStatusV1Message
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object MDMStatusMessageProvider : (Scope, DefinitionParameters) -> MDMStatusV1Message
{
    override fun invoke(scope: Scope, params: DefinitionParameters): MDMStatusV1Message
    {
        val host = params.component1<String>()
        val path = params.component2<String>()
        val tokenPair = params.component3<String>()

        return MDMStatusV1Message(host, path, tokenPair)
    }
}
