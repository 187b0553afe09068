/*
 * Koin factory producing a ConfigValidator with its no-argument constructor. Neither the scope nor
 * any definition parameters affect the result.
 */
package com.lanrilor.app

import com.lanrilor.feature.payloadvalidation.ConfigValidator
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ConfigValidatorFactory : Lambda<ConfigValidator>(2), Function2<Scope, DefinitionParameters, ConfigValidator> {
    override fun invoke(scope: Scope, it: DefinitionParameters): ConfigValidator = ConfigValidator()
}
