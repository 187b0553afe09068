package com.vmware.xsw.settings.providers.systeminfo

/**
 * SystemInfo error codes to use when unforeseen exceptions are thrown
 * by provider operations
 */
object ErrorCodes {

    /**
     * Removal of attributes is not supported
     */
    const val ERROR_CODE_1 = 900501

    /**
     * Modification of attributes is not supported
     */
    const val ERROR_CODE_2 = 900502

    /**
     * Custom keys for the provider  are not supported
     */
    const val ERROR_CODE_3 = 900503

    /**
     * Incorrect URI for providers, ContentProvider.get should only have a Uri and no segments or filters.
     */
    const val ERROR_CODE_4 = 900504
}
