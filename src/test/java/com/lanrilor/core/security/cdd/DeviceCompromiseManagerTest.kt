package com.lanrilor.core.security.cdd

import android.os.Looper
import com.lanrilor.app.KoinBootstrap
import com.lanrilor.sdk.context.SDKContextHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Dynamic compromise detection (CDD): the engine asks EngineCallbacks for the console's rules. The
 * rules server itself is not rebuilt here, so this runs the path where no rules can be had: the
 * check ends as an error to each waiting caller, once, never as a clean device.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceCompromiseManagerTest {

    @Before
    fun start() {
        KoinBootstrap.startKoin(RuntimeEnvironment.getApplication())
        SDKContextHolder.resetInstance() // not signed in: no rules from the server or storage
    }

    @After
    fun stop() {
        KoinContextHandler.stop()
    }

    private class Recorder : CompromiseDetectionListener {
        val errors = mutableListOf<ErrorCode>()
        var completed = 0
        override fun onDetectionCompleted(rulesId: String, checksResult: Map<String, Boolean>,
                                          errorCode: ErrorCode, failedReasonCodes: List<Int>) {
            completed++
        }
        override fun onDetectionError(errorCode: ErrorCode) {
            errors.add(errorCode)
        }
    }

    @Test
    fun withoutRulesTheCheckEndsAsAnErrorForEachWaitingCallerOnce() {
        val app = RuntimeEnvironment.getApplication()
        val first = Recorder()
        DeviceCompromiseManager.checkDeviceCompromised(app, first)
        shadowOf(Looper.getMainLooper()).idle()

        val second = Recorder()
        DeviceCompromiseManager.checkDeviceCompromised(app, second)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(ErrorCode.ENGINE_PAYLOAD_UNAVAILABLE_FROM_SERVER), first.errors)
        assertEquals(listOf(ErrorCode.ENGINE_PAYLOAD_UNAVAILABLE_FROM_SERVER), second.errors)
        assertEquals(0, first.completed + second.completed)
    }
}
