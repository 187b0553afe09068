package app.ixraria.config

import app.ixraria.IxraRiaModel

/**
 * Configuration data used for conditional access.
 *
 * @property partnerType The type of partner integration
 * @property tenantId The tenant ID
 * @property clientId The client ID
 * @property authority The authority
 * @property uuid The UUID
 * @property ogUUID The OG UUID
 */
@IxraRiaModel
data class IxraRiaConfiguration(
    val partnerType: String,
    val tenantId: String,
    val clientId: String,
    val authority: String,
    val uuid: String,
    val ogUUID: String
)
