/*
 * Checks how FeatureStateProvider resolves a feature from a list of configs with time windows.
 * ConsoleSource counts refreshes and, on each one, pushes its decoded JSON to the single listener
 * registered with it. The test expects resolve to cause exactly one refresh and one change
 * notification. It also expects resolve to take the state, expiry and properties of the entry
 * whose window contains now, and to leave the config in the default cache under the source's name.
 */
package app.state

import app.cache.ConfigCacheDefaults
import app.config.model.FeaturesConfigHolder
import app.config.provider.ConfigProvider
import com.lanrilor.feature.Feature
import com.lanrilor.feature.FeatureChannel
import com.lanrilor.feature.FeatureState
import com.lanrilor.feature.StateValue
import com.lanrilor.feature.milestone.ConfigChangeRegistry
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FeatureStateProviderTest {

    /** The console's side: a config source that pushes the config it fetched. */
    private class ConsoleSource(private val json: String) : ConfigProvider {
        /**
         * Holds only the last listener added; with none, refresh only counts, since the safe call
         * skips decoding the JSON.
         */
        var listener: ConfigProvider.ConfigListener? = null
        var refreshes = 0
        override fun getConfigName() = "FeatureStateProviderTest"
        override fun refresh() {
            refreshes++
            listener?.onConfigChanged(Json.decodeFromString(FeaturesConfigHolder.serializer(), json))
        }
        override fun addListener(listener: ConfigProvider.ConfigListener?) {
            this.listener = listener
        }
    }

    @Test
    fun featureTakesTheStateOfTheFirstConfigWhoseTimeWindowIsOpen() {
        val now = System.currentTimeMillis()
        // The first entry's window ended a minute ago, and the second runs from a minute ago to an
        // hour ahead. Only the second is open, so the expected result is ENABLED, expiry now +
        // 3_600_000 and tier gold.
        val source = ConsoleSource(
            """{"features":{"pdf_signing":[
              {"state":"DISABLED","criterion_map":{"rm.time":{"to_date":${now - 60_000}}}},
              {"state":"ENABLED","properties":{"tier":"gold"},"criterion_map":{"rm.time":{"from_date":${now - 60_000},"to_date":${now + 3_600_000}}}}
            ]}}"""
        )
        var changes = 0
        val provider = FeatureStateProvider(source)
        provider.addListener(object : ConfigChangeRegistry.ConfigChangeListener {
            override fun onConfigChanged() {
                changes++
            }
        })

        val builder = FeatureState.StateBuilder()
        provider.resolve(builder, Feature("pdf_signing", "Sign PDFs", FeatureChannel.GA, StateValue.UNAVAILABLE))
        val state = builder.build()

        assertEquals(1, source.refreshes)
        assertEquals(1, changes)
        assertEquals(StateValue.ENABLED, state.value)
        assertEquals(now + 3_600_000, state.expire)
        assertEquals("gold", state.properties["tier"])
        // The fetched config is expected in the default cache under the value getConfigName
        // returns.
        assertTrue(ConfigCacheDefaults.load("FeatureStateProviderTest") != null)
    }
}
