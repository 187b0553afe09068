/*
 * Contract for the blocking screen: it supplies header and details text, is shown for a policy
 * type, can be dismissed, and holds a callback that fires when the user retries.
 */
package com.vmware.ws1.wha.ui

import com.vmware.ws1.wha.worker.WorkHourPolicyType

interface BlockUI {
    interface BlockUICallback {
        fun onDismiss()
    }

    fun getHeaderText(): String
    fun getDetailsText(): String
    fun getBlockUICallback(): BlockUICallback
    fun dismiss()

    fun showBlock(isClockedIn: WorkHourPolicyType)

    fun setBlockUICallback(blockUICallback: BlockUICallback)
}
