package com.vmware.xsw.settings.providers.http

/**
 * Provider names
 */
object HttpProviderNames {
    /**
     * HTTP provider class
     */
    const val HTTP_PROVIDER_CLASS = "com.vmware.xsw.settings.http.Http"

    /**
     * Internal http provider class name
     */
    const val INTERNAL_PROVIDER_CLASS = "com.vmware.xsw.settings.http.Internal"
}
