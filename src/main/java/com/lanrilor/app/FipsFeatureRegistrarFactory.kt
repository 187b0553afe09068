/*
 * Constructs a FipsFeatureRegistrar with no arguments for the container, taking nothing from the
 * scope and ignoring any definition parameters.
 */
package com.lanrilor.app

import com.lanrilor.feature.FipsFeatureRegistrar
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object FipsFeatureRegistrarFactory : Lambda<FipsFeatureRegistrar>(2), Function2<Scope, DefinitionParameters, FipsFeatureRegistrar> {
    override fun invoke(scope: Scope, it: DefinitionParameters): FipsFeatureRegistrar = FipsFeatureRegistrar()
}
