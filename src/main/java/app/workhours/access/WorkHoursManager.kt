/*
 * Builds a WorkHoursAccessController from the given provider, blocking host and cache, and at
 * construction stores a BlockUIImpl wired to the controller's callback in UiHolder; start runs the
 * policy check, stop calls refresh.
 */
package app.workhours.access

import android.content.Context
import app.workhours.cache.WorkHourCache
import com.vmware.ws1.wha.ui.BlockUIImpl
import com.vmware.ws1.wha.ui.BlockingHost
import com.vmware.ws1.wha.worker.WorkHoursAccessProvider

class WorkHoursManager internal constructor(
  context: Context,
  workHoursAccessProvider: WorkHoursAccessProvider,
  uiProvider: BlockingHost,
  configStorage: WorkHourCache
) {

  private val controller = WorkHoursAccessController(
    workHoursAccessProvider,
    uiProvider,
    configStorage,
  )

  init {
    UiHolder.setUi(BlockUIImpl(context, controller.uiCallback))
  }

  fun start() {
    controller.checkPolicyCriteria()
  }

  fun stop() {
    controller.refresh()
  }
}
