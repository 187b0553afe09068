package com.lanrilor.privacy

/**
 * enum class contains the permissions
 */
enum class AWPrivacyPermissionType {
    /**
     * Request to access Phone
     */
    PERMISSION_PHONE,

    /**
     * Request to access contact
     */

    PERMISSION_CONTACTS,

    /**
     * Request to access calendar
     */

    PERMISSION_CALENDAR,

    /**
     * Request to access camera
     */

    PERMISSION_CAMERA,

    /**
     * Request to access photo gallery
     */

    PERMISSION_PHOTO_GALLERY,

    /**
     * Request to access location service
     */

    PERMISSION_LOCATION_SERVICES,

    /**
     * Request to access notification
     */

    PERMISSION_NOTIFICATION,

    /**
     * Request to access network
     */

    PERMISSION_NETWORK,

    /**
     * Request to access storage
     */

    PERMISSION_STORAGE,

    /**
     * Request to access Fingerprint
     */

    PERMISSION_FINGERPRINT
}
