/*
 * Builds an UnEnrollHandler from caller-supplied parameters plus the Android context and
 * SDKDataModel taken from the Koin scope.
 */
package com.lanrilor.app

import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations.ResultCallback
import com.lanrilor.sdk.context.awsdkcontext.login.UnEnrollHandler
import com.lanrilor.sdk.shareddevice.ClearReasonCode
import kotlin.jvm.internal.Lambda
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object HubStatusFactory : Lambda<UnEnrollHandler>(2), Function2<Scope, DefinitionParameters, UnEnrollHandler> {
    /**
     * Requesters must pass three parameters in this order: a nullable ResultCallback, a
     * ClearReasonCode and a Boolean. The destructuring reads them by position and casts each one,
     * so missing or differently typed values cannot be unpacked.
     */
    override fun invoke(scope: Scope, it: DefinitionParameters): UnEnrollHandler {
        // Caller-supplied parameters: callback, clear reason and force flag
        val (resultCallback: ResultCallback?, clearReasonCode: ClearReasonCode, forceClear: Boolean) = it
        // The force flag is passed on as isLocalWipe. androidContext() requires Koin to have been
        // started with an Android context.
        return UnEnrollHandler(
            context = scope.androidContext(),
            dataModel = scope.get<SDKDataModel>(),
            callBack = resultCallback,
            code = clearReasonCode,
            isLocalWipe = forceClear
        )
    }
}
