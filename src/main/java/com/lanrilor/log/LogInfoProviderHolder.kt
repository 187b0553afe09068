package com.lanrilor.log

internal object LogInfoProviderHolder{
    /**
     * Reading before any setProvider call throws UninitializedPropertyAccessException.
     */
    private lateinit var provider: LogInfoProvider

    fun getProvider(): LogInfoProvider {
        return provider
    }

    internal fun setProvider(logInfoProvider: LogInfoProvider) {
        /*Check if a provider has been set previously, if yes, compare the level between new and current.
        * The new provider replaces the current one only if its level is lower. Otherwise, drop the new one.*/
        if( ::provider.isInitialized && (provider.logLevel <= logInfoProvider.logLevel) ) return
        // Equal levels keep the first provider, so registration order decides ties.
        provider = logInfoProvider
    }
}
