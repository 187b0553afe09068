/*
 * Obtains an SDKAndroidKeystore through its create method, passing the Context resolved from the
 * scope by type rather than through androidContext(), so a Context definition must be resolvable.
 */
package com.lanrilor.app

import android.content.Context
import com.lanrilor.crypto.SDKAndroidKeystore
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CryptoProviderFactory : (Scope, DefinitionParameters) -> SDKAndroidKeystore {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): SDKAndroidKeystore {
        val context: Context = scope.get()
        return SDKAndroidKeystore.create(context)
    }
}
