/*
 * Builds a SecuredStatusCache from the scope's SDKContext. Unlike the other factories, this object
 * implements the two-argument function type directly, without extending Lambda.
 */
package com.lanrilor.app

import com.lanrilor.sdk.context.SDKContext
import com.lanrilor.wha.workingstatus.cache.SecuredStatusCache
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SecuredStatusCacheFactory : (Scope, DefinitionParameters) -> SecuredStatusCache {
    override fun invoke(scope: Scope, it: DefinitionParameters): SecuredStatusCache = SecuredStatusCache(scope.get<SDKContext>())
}
