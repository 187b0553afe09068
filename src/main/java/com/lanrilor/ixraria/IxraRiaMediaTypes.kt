package com.lanrilor.ixraria

/**
 *
 * Object that holds the media types required in Conditional Access requests and responses
 */
object IxraRiaMediaTypes {

    /**
     * Media type for JSON.
     */
    const val JSON_MEDIA_TYPE = "application/json"
}
