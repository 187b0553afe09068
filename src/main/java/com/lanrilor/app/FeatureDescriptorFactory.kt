/*
 * Returns a FeatureDescriptor built with its no-argument constructor. The Koin scope and the
 * definition parameters supplied to invoke are ignored.
 */
package com.lanrilor.app

import com.lanrilor.feature.descriptor.FeatureDescriptor
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object FeatureDescriptorFactory : Lambda<FeatureDescriptor>(2), Function2<Scope, DefinitionParameters, FeatureDescriptor> {
    override fun invoke(scope: Scope, it: DefinitionParameters): FeatureDescriptor = FeatureDescriptor()
}
