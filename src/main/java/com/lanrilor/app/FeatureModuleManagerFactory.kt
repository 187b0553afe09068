/*
 * Koin factory for FeatureModuleManager that calls the no-argument constructor and reads nothing
 * from the scope or the definition parameters.
 */
package com.lanrilor.app

import com.lanrilor.feature.FeatureModuleManager
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object FeatureModuleManagerFactory : Lambda<FeatureModuleManager>(2), Function2<Scope, DefinitionParameters, FeatureModuleManager> {
    override fun invoke(scope: Scope, it: DefinitionParameters): FeatureModuleManager = FeatureModuleManager()
}
