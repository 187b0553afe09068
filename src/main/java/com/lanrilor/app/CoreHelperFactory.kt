/*
 * Creates a KnoxDeviceInfo bound to the Android Context that Koin was started with, read through
 * androidContext(), so Koin must have been given one at startup.
 */
package com.lanrilor.app

import com.lanrilor.core.KnoxDeviceInfo
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CoreHelperFactory : (Scope, DefinitionParameters) -> KnoxDeviceInfo {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): KnoxDeviceInfo =
        KnoxDeviceInfo(scope.androidContext())
}
