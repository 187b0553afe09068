package com.vmware.xsw.settings.providers.systeminfo

/**
 * Standard Device keys
 */
object DeviceKeys {
    /**
     * Key for Device Universal Unique Identifier
     */
    const val DEVICE_UUID = "device.uuid"
    /**
     * Key for the Device manufacturer
     */
    const val DEVICE_MANUFACTURER = "device.manufacturer"
    /**
     * Key for the Device model
     */
    const val DEVICE_MODEL = "device.model"
    /**
     * Key for the Platform Name
     */
    const val PLATFORM_NAME = "platform.name"
    /**
     * Key for the Platform version
     */
    const val PLATFORM_VERSION = "platform.version"
    /**
     * Key for the Platform version build
     */
    const val PLATFORM_VERSION_BUILD = "platform.version.build"
}
