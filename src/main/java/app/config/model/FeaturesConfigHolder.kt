/*
 * Deserializable holder mapping each feature key to its list of state-value configurations.
 */
package app.config.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.vmware.ws1.fm.serialization.FeaturesConfigHolder")
data class FeaturesConfigHolder(
    val features: Map<String, List<StateValueConfig>>
)
