/*
 * Packs four caller-supplied parameters into an MDMStatusV2Message; destructuring is positional,
 * so callers must pass uid, token, JSON string and HMACHeader in exactly that order.
 */
package com.lanrilor.app

import com.lanrilor.net.HMACHeader
import com.lanrilor.net.MDMStatusV2Message
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object MDMStatusV2MessageFactory : (Scope, DefinitionParameters) -> MDMStatusV2Message {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): MDMStatusV2Message {
        val (uid: String, token: String, json: String, hmacHeader: HMACHeader) = parameters
        return MDMStatusV2Message(uid, token, json, hmacHeader)
    }
}
