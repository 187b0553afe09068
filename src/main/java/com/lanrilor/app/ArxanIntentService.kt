package com.lanrilor.app

import android.content.Intent
import androidx.core.app.JobIntentService
import com.lanrilor.core.security.CompromiseDetector
import com.lanrilor.util.LanriLorLog
import org.koin.java.KoinJavaComponent.get
import java.util.concurrent.ExecutionException

/**
 * Compromise protection, enqueued by AWSDKApplicationDelegate.onSettingsChanged when the console
 * turns "CompromisedProtection" on. It runs the local root check and reports a detected
 * compromise through the guard response.
 */
class ArxanIntentService : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        val detector = get(CompromiseDetector::class.java)
        try {
            val result = detector.runLocalRootCheck(applicationContext,
                CompromiseDetector.RootCheckType.LANRILOR_ROOT_DETECTION).get()
            if (result.isDetected) {
                CompromiseDetector.onGuardITResponse()
            }
        } catch (e: InterruptedException) {
            LanriLorLog.error(TAG, "Compromise protection check interrupted", e)
        } catch (e: ExecutionException) {
            LanriLorLog.error(TAG, "Compromise protection check failed", e)
        }
    }

    private companion object {
        const val TAG = "ArxanIntentService"
    }
}
