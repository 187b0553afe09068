package com.lanrilor.net

/**
 * The private message key is not referenced by any shown code.
 */
object AppStatusConstants {
    private const val appStatusMessage = "AppStatusMessage"

    //Token CONTENT_TYPE appended with the version of App Status API that should be used.
    const val contentTypeV2 ="application/json;version=2"
}
