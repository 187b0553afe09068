package com.lanrilor.privacy

/**
 * enum contains the end result of a privacy request.
 */
enum class AWPrivacyResultType {

    /**
     * User allows the access to requested feature.
     */
    SUCCESS,

    /**
     * User denied access to requested feature.
     */
    CANCEL
}
