package app.ixraria.config

import app.ixraria.IxraRiaModel

/**
 * Data class that holds device identification information.
 *
 * @property deviceId The identifier of the device
 * @property userId The identifier of the user
 */
@IxraRiaModel
data class DeviceInfo(
    val deviceId: String,
    val userId: String
)
