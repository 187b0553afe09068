/*
 * Decides whether a WorkingStatus is unexpired; a null status or a past expiration counts as
 * invalid.
 */
package com.lanrilor.wha.workingstatus

internal fun WorkingStatus?.isValid(): Boolean {
    return this?.expiration?.let { expires ->
        expires >= System.currentTimeMillis()
    } ?: false
}
