/*
 * Keeps a single process-wide BlockUI; null until setUi stores one.
 */
package app.workhours.access

import com.vmware.ws1.wha.ui.BlockUI

object UiHolder {

    private var ui: BlockUI? = null

    val uiOrNull: BlockUI?
        get() = ui

    fun setUi(blockUi: BlockUI) {
        ui = blockUi
    }

}
