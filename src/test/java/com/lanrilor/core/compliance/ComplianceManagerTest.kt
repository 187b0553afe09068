package com.lanrilor.core.compliance

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ComplianceManagerTest {

    private val foreground = object : AppLifecycleDelegate {
        override val elapsedMillis: Long = System.currentTimeMillis()
        override val isAppInForeground: Boolean = true
    }

    @Test
    fun osVersionPolicyBelowMinimumBlocksTheApp() {
        val delegate = object : ComplianceAppDelegate {
            override fun setTimeout(timeout: Long, timeoutUnit: java.util.concurrent.TimeUnit) {}
            override fun cancel() {}
        }
        ComplianceManager.initialize(RuntimeEnvironment.getApplication(),
            ComplianceConfig.ComplianceConfigBuilder().setDelegate(delegate).build())
        var results: List<ComplianceTaskResult>? = null
        val listener = object : ComplianceListener {
            override fun onComplianceResults(taskResultList: List<ComplianceTaskResult>) {
                results = taskResultList
            }
        }
        ComplianceManager.addListener(listener)
        // "LessThan 999" names the non-compliant case: every device OS is below it
        val payload = """{"policies":[{"policy_uuid":"p1","last_updated_on":"2024-01-01T00:00:00Z","name":"OsPolicy",
            "rule_set":{"rule_set_type":"All","rules":[{"rule_uuid":"r1","rule_type":"DeviceOsVersionSdk",
            "operator_type":"LessThan","rule_values":[{"name":"DeviceOperatingSystem","value":"999"}]}]},
            "action_sets":[{"action_set_uuid":"a1","actions":[{"action_uuid":"x1","action_type":"BlockSdkApplication"}]}]}]}"""

        ComplianceManager.handlePolicyPayload(payload, foreground)
        val deadline = System.currentTimeMillis() + 10_000
        while (results == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        ComplianceManager.removeListener(listener)

        assertEquals(ComplianceStatus.NON_COMPLIANT, results!!.single().status)
        assertEquals(ComplianceAction.BLOCK, results!!.single().failureAction)
        assertFalse(ComplianceResultStore.getNonCompliantResults(ComplianceAction.BLOCK).isEmpty())
    }
}
