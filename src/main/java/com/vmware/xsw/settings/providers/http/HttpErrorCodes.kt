package com.vmware.xsw.settings.providers.http

/**
 * Error codes for unexpected exceptions
 */
internal object HttpErrorCodes {
    /**
     * Single code reported for unexpected exceptions from HTTP provider operations.
     */
    const val ERROR_CODE = 900702
}
