/*
 * Supplies a FeatureToggle via its no-argument constructor. The scope and definition parameters
 * passed to invoke go unused.
 */
package com.lanrilor.app

import com.lanrilor.feature.FeatureToggle
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object FeatureToggleFactory : Lambda<FeatureToggle>(2), Function2<Scope, DefinitionParameters, FeatureToggle> {
    override fun invoke(scope: Scope, it: DefinitionParameters): FeatureToggle = FeatureToggle()
}
