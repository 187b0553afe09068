/*
 * Runs single compliance tasks through ComplianceManager.executeTask and checks the one result
 * each delivers. Before each test Koin is started and the manager initialized with a delegate that
 * does nothing; Koin is stopped after each test. run registers a listener, pumps the main looper
 * until a result arrives or ten seconds pass, and returns it. The tests set build tags and the
 * active network through Robolectric shadows before running a task, so the task sees that device
 * state.
 */
package com.lanrilor.core.compliance.policy

import android.net.ConnectivityManager
import android.os.Looper
import com.lanrilor.app.KoinBootstrap
import com.lanrilor.core.compliance.AppLifecycleDelegate
import com.lanrilor.core.compliance.ComplianceAction
import com.lanrilor.core.compliance.ComplianceAppDelegate
import com.lanrilor.core.compliance.ComplianceConfig
import com.lanrilor.core.compliance.ComplianceListener
import com.lanrilor.core.compliance.ComplianceManager
import com.lanrilor.core.compliance.ComplianceStatus
import com.lanrilor.core.compliance.ComplianceTask
import com.lanrilor.core.compliance.ComplianceTaskResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.util.concurrent.TimeUnit

/**
 * The restriction tasks ComplianceSettingsHelper.applyRestrictions runs through the compliance
 * manager: compromise detection (the compromised-protection task asks the Koin-held detector for
 * the local root check, whose engine stand-in reads the build's signing tags and su binaries) and
 * offline access.
 */
@RunWith(RobolectricTestRunner::class)
class RestrictionTasksTest {

    /**
     * A foreground lifecycle with elapsedMillis taken from the clock at construction, passed with
     * every task.
     */
    private val foreground = object : AppLifecycleDelegate {
        override val elapsedMillis: Long = System.currentTimeMillis()
        override val isAppInForeground: Boolean = true
    }

    /**
     * Only isClearOnCompromise is overridden, which lets a test show that a compromised device
     * stays compliant when the policy does not ask for clearing.
     */
    private fun policy(clearOnCompromise: Boolean) = object : CompromisedProtectionTask.CompromisedProtectionPolicy() {
        override fun isClearOnCompromise() = clearOnCompromise
    }

    @Before
    fun start() {
        // Koin is started before the manager and before any task, since the compromised-protection
        // task reaches its detector through it.
        KoinBootstrap.startKoin(RuntimeEnvironment.getApplication())
        ComplianceManager.initialize(RuntimeEnvironment.getApplication(),
            ComplianceConfig.ComplianceConfigBuilder().setDelegate(object : ComplianceAppDelegate {
                override fun setTimeout(timeout: Long, timeoutUnit: TimeUnit) {}
                override fun cancel() {}
            }).build())
    }

    @After
    fun stop() {
        KoinContextHandler.stop()
    }

    /**
     * The listener keeps only a delivery of exactly one result, as single() throws otherwise; if
     * the deadline passes with none, result!! throws and fails the test.
     */
    private fun run(task: ComplianceTask): ComplianceTaskResult {
        var result: ComplianceTaskResult? = null
        val listener = object : ComplianceListener {
            override fun onComplianceResults(taskResultList: List<ComplianceTaskResult>) {
                result = taskResultList.single()
            }
        }
        ComplianceManager.addListener(listener)
        ComplianceManager.executeTask(task, foreground)
        val deadline = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        ComplianceManager.removeListener(listener)
        return result!!
    }

    @Test
    fun aTestKeysBuildIsCompromisedAndTheAppDataIsToBeWiped() {
        // Sets Build.TAGS for this test only.
        ShadowBuild.setTags("test-keys")

        val result = run(CompromisedProtectionTask(policy(true)))

        assertEquals(ComplianceStatus.NON_COMPLIANT, result.status)
        assertEquals(ComplianceAction.WIPE_APP_DATA, result.failureAction)
    }

    @Test
    fun aReleaseBuildOrAPolicyWithoutClearOnCompromiseIsCompliant() {
        // Two runs in one test: release keys give compliance, and test keys with clearOnCompromise
        // false also give compliance.
        ShadowBuild.setTags("release-keys")
        assertEquals(ComplianceStatus.COMPLIANT, run(CompromisedProtectionTask(policy(true))).status)

        ShadowBuild.setTags("test-keys")
        assertEquals(ComplianceStatus.COMPLIANT, run(CompromisedProtectionTask(policy(false))).status)
    }

    /**
     * Offline policy with the allowed flag, the limit in milliseconds and the time the device went
     * offline.
     */
    private fun offline(allowed: Boolean, limitMillis: Long, offlineSince: Long) = object : OfflineAccessTask.OfflineAccessPolicy() {
        override val offlineAllowed = allowed
        override val offlineLimit = limitMillis
        override var disconnectTime = offlineSince
    }

    @Test
    fun offlineUseIsBlockedWhenNotAllowedOrPastItsLimit() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // With no active network info the device reads as offline for each task in this test.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val hour = 3600_000L
        val now = System.currentTimeMillis()

        // Offline use not allowed at all blocks, whatever the limit and disconnect time.
        val notAllowed = run(OfflineAccessTask.withOfflinePolicy(offline(false, 0, 0)))
        assertEquals(ComplianceStatus.NON_COMPLIANT, notAllowed.status)
        assertEquals(ComplianceAction.BLOCK, notAllowed.failureAction)
        // Offline for half an hour (1,800,000 ms) within a one-hour limit (3,600,000 ms) is
        // compliant; two hours (7,200,000 ms) exceed it, so the next run is not.
        assertEquals(ComplianceStatus.COMPLIANT, run(OfflineAccessTask.withOfflinePolicy(offline(true, hour, now - hour / 2))).status)
        assertEquals(ComplianceStatus.NON_COMPLIANT, run(OfflineAccessTask.withOfflinePolicy(offline(true, hour, now - 2 * hour))).status)
    }
}
