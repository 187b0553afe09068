package app.ixraria.config

/**
 * Turns device information into a string.
 */
interface DeviceInfoFormatter {
    /**
     * Formats device information into a string.
     *
     * @param deviceInfo The [DeviceInfo] object containing the device's details.
     * @return A [String] built from the [DeviceInfo] object.
     */
    fun formatDeviceInfo(deviceInfo: DeviceInfo): String
}
