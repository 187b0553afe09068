/*
 * Holds the log tag that CredentialsHelper passes to LanriLorLog.
 */
package com.bradaria.credentialsframework.certificate

internal object HelperTag{
    const val TAG = "CredentialsHelper"
}
