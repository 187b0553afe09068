package app.workhours.access

import android.content.Intent
import android.os.Looper
import app.workhours.cache.WorkHourCache
import com.vmware.ws1.wha.model.Actions
import com.vmware.ws1.wha.model.Configuration
import com.vmware.ws1.wha.model.DisplayFormat
import com.vmware.ws1.wha.model.WorkHourAccessAction
import com.vmware.ws1.wha.model.WorkHourSettings
import com.vmware.ws1.wha.ui.BlockUI
import com.vmware.ws1.wha.ui.BlockerActivity
import com.vmware.ws1.wha.ui.BlockingHost
import com.vmware.ws1.wha.worker.WorkHourPolicyType
import com.vmware.ws1.wha.worker.WorkHoursAccessProvider
import com.vmware.ws1.wha.worker.WorkerState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WorkHoursManagerTest {

    /** The console's answers: a clock-in policy and a worker who is not clocked in. */
    private class Console(private val status: WorkerState.Status) : WorkHoursAccessProvider {
        override fun fetchWorkerSchedule(): WorkHourSettings? = null
        override fun fetchWorkerPolicy(): WorkHourSettings = WorkHourSettings(
            Configuration(true, Actions(WorkHourAccessAction.ALLOW), WorkHourPolicyType.CLOCK_IN, DisplayFormat("yyyy-MM-dd", "HH:mm")),
            null, null
        )
        override fun fetchWorkerCurrentState(force: Boolean) = WorkerState(status)
    }

    private class ForegroundHost : BlockingHost {
        override fun getCustomBlockUI(): BlockUI? = null
        override fun isAppInForeground() = true
    }

    private class MemoryCache : WorkHourCache {
        private var settings: WorkHourSettings? = null
        private var refreshed = 0L
        override fun updateProfileData(workHourAccessProfile: WorkHourSettings?) { settings = workHourAccessProfile }
        override fun getProfileData() = settings
        override fun updateLastRefreshTime(refreshTime: Long) { refreshed = refreshTime }
        override fun getLastRefreshTime() = refreshed
    }

    @Test
    fun startBlocksAWorkerWhoIsNotClockedIn() {
        val app = RuntimeEnvironment.getApplication()
        val manager = WorkHoursManager(app, Console(WorkerState.Status.NOT_WORKING), ForegroundHost(), MemoryCache())

        manager.start()
        var started: Intent? = null
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            started = shadowOf(app).peekNextStartedActivity()
            if (started != null) break
            Thread.sleep(10)
        }

        assertNotNull("the blocker was not shown", started)
        assertEquals(BlockerActivity::class.java.name, started!!.component!!.className)
        assertEquals(app.getString(com.vmware.ws1.wha.R.string.notClockedIn), UiHolder.uiOrNull!!.getHeaderText())
    }
}
