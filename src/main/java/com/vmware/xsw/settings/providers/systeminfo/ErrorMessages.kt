package com.vmware.xsw.settings.providers.systeminfo

/**
 * Unsupported operation message
 */
object ErrorMessages {
    /**
     * Attribute Remove operations are not allowed
     */
    const val MSG_REMOVE_NOT_ALLOWED = "Attribute Remove operation not allowed"

    /**
     * Modifying properties is not allowed
     */
    const val MSG_READ_ONLY = "Attribute provide is read only, set operations not supported"

    /**
     * Getting custom keys is not supported
     */
    const val MSG_CUSTOM_KEY_NOT_ALLOWED = "Custom attribute key name is not allowed"

    /**
     * message for unsupported get with key message
     */
    const val MSG_GET_KEY_NOT_SUPPORTED = "Attributes provider get key not supported: "
}
