/*
 * Creates a fresh ClassLookup with no arguments on every invocation; neither the scope nor the
 * parameters affect the result.
 */
package com.lanrilor.app

import com.lanrilor.util.ClassLookup
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object UtilityFactory : (Scope, DefinitionParameters) -> ClassLookup {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ClassLookup {
        return ClassLookup()
    }
}
