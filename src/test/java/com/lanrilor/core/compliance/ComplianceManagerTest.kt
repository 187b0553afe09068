package com.lanrilor.core.compliance

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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

    /** The policies parsed and run as the console's payload is; the results the listener gets. */
    private var inactivityCheckCancelled = false

    private fun run(policies: String, expected: Int, lifecycle: AppLifecycleDelegate = foreground): List<ComplianceTaskResult> {
        val delegate = object : ComplianceAppDelegate {
            override fun setTimeout(timeout: Long, timeoutUnit: java.util.concurrent.TimeUnit) {}
            override fun cancel() {
                inactivityCheckCancelled = true
            }
        }
        ComplianceManager.initialize(RuntimeEnvironment.getApplication(),
            ComplianceConfig.ComplianceConfigBuilder().setDelegate(delegate)
                .putFeature(FeatureNames.INACTIVITY_FEATURE_KEY, true).build())
        val results = mutableListOf<ComplianceTaskResult>()
        val listener = object : ComplianceListener {
            override fun onComplianceResults(taskResultList: List<ComplianceTaskResult>) {
                synchronized(results) { results.addAll(taskResultList) }
            }
        }
        ComplianceManager.addListener(listener)
        ComplianceManager.handlePolicyPayload("""{"policies":[$policies]}""", lifecycle)
        val deadline = System.currentTimeMillis() + 10_000
        while (synchronized(results) { results.size } < expected && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        ComplianceManager.removeListener(listener)
        return synchronized(results) { results.toList() }
    }

    private fun policy(id: String, ruleType: String, operator: String, values: String, action: String) =
        """{"policy_uuid":"$id","last_updated_on":"2024-01-01T00:00:00Z","name":"$id",
            "rule_set":{"rule_set_type":"All","rules":[{"rule_uuid":"r-$id","rule_type":"$ruleType",
            "operator_type":"$operator","rule_values":[$values]}]},
            "action_sets":[{"action_set_uuid":"a-$id","actions":[{"action_uuid":"x-$id","action_type":"$action"}]}]}"""

    @Test
    fun osVersionPolicyBelowMinimumBlocksTheApp() {
        // "LessThan 999" names the non-compliant case: every device OS is below it
        val results = run(policy("p1", "DeviceOsVersionSdk", "LessThan",
            """{"name":"DeviceOperatingSystem","value":"999"}""", "BlockSdkApplication"), 1)

        assertEquals(ComplianceStatus.NON_COMPLIANT, results.single().status)
        assertEquals(ComplianceAction.BLOCK, results.single().failureAction)
        assertFalse(ComplianceResultStore.getNonCompliantResults(ComplianceAction.BLOCK).isEmpty())
    }

    @Test
    fun appVersionAndSecurityPatchRulesJudgeTheInstalledAppAndDevice() {
        val app = RuntimeEnvironment.getApplication().packageName
        // the manifest's version 21.06.00.15 is not below itself; every device patch is before 2099
        val results = run(policy("version", "ApplicationVersionSdk", "LessThan",
            """{"name":"ApplicationID","value":"$app"},{"name":"ApplicationVersion","value":"21.06.00.15"}""",
            "BlockSdkApplication") + "," + policy("patch", "SecurityPatchDateSdk", "IsBefore",
            """{"name":"SecurityPatchVersionDate","value":"2099-01-01"}""", "BlockSdkApplication"), 2)

        val version = results.single { it.complianceTaskName == "version" }
        assertEquals(ComplianceStatus.COMPLIANT, version.status)
        // the operator names the violation, as the screen says
        assertEquals("App version 21.06.00.15 must not be < 21.06.00.15.", version.uiString)
        assertEquals(ComplianceStatus.NON_COMPLIANT, results.single { it.complianceTaskName == "patch" }.status)
    }

    @Test
    fun aPolicyWithNoActionsStillReachesTheListeners() {
        val bare = policy("bare", "DeviceOsVersionSdk", "LessThan",
            """{"name":"DeviceOperatingSystem","value":"999"}""", "BlockSdkApplication")
            .replace("""[{"action_uuid":"x-bare","action_type":"BlockSdkApplication"}]""", "[]")
        val results = run(bare, 1)

        assertEquals(ComplianceStatus.UNKNOWN, results.single().status)
        assertNull(results.single().failureAction)
    }

    @Test
    fun anAppInTheBackgroundLongerThanItsInactivityDaysIsNonCompliant() {
        val app = RuntimeEnvironment.getApplication().packageName
        val twoDaysAway = object : AppLifecycleDelegate {
            override val elapsedMillis: Long = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L
            override val isAppInForeground: Boolean = false
        }
        val results = run(policy("inactive", "ApplicationInactivitySdk", "GreaterThan",
            """{"name":"ApplicationID","value":"$app"},{"name":"ApplicationInactivityDays","value":"1"}""",
            "BlockSdkApplication"), 1, twoDaysAway)

        assertEquals(ComplianceStatus.NON_COMPLIANT, results.single().status)
        assertTrue(inactivityCheckCancelled) // no further checks once non-compliant
    }
}
