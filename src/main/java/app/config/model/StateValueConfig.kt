/*
 * Describes one feature state with optional string properties, copying any criterion_map entries
 * into the public criterion map at construction.
 */
package app.config.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
@SerialName("com.vmware.ws1.fm.serialization.StateValueConfig")
data class StateValueConfig(
    val state: String,
    val properties: Map<String, String>? = null,
    @SerialName("criterion_map")
    private val criterion_map: Map<String, JsonElement>? = null
) {
    @SerialName("criterion")
    val criterion: HashMap<String, String> = HashMap()

    /**
     * A null criterion_map leaves criterion empty; a JSON string keeps its quotes.
     */
    init {
        // Adds each criterion value as its JSON text.
        criterion_map?.forEach { (key, value) -> criterion[key] = value.toString() }
    }
}
