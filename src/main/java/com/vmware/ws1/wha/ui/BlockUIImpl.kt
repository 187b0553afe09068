/*
 * Default BlockUI that picks localized header and details strings from the current policy type and
 * shows them through BlockerActivity. showBlock must store the type before it launches the
 * activity, because the activity reads both texts back through these getters while it starts.
 */
package com.vmware.ws1.wha.ui

import android.content.Context
import com.vmware.ws1.wha.R
import com.vmware.ws1.wha.worker.WorkHourPolicyType

class BlockUIImpl(context: Context, blockUICallback: BlockUI.BlockUICallback) : BlockUI {
    private val context: Context = context
    private var blockUICallback: BlockUI.BlockUICallback = blockUICallback
    /**
     * Stays UNKNOWN until showBlock runs, so both getters return empty strings before then.
     */
    private var policyType = WorkHourPolicyType.UNKNOWN

    override fun getBlockUICallback(): BlockUI.BlockUICallback {
        return blockUICallback
    }

    override fun dismiss() {
        BlockerActivity.finishActivity()
    }

    override fun getHeaderText(): String {
        // CLOCK_IN gives R.string.notClockedIn, SCHEDULE gives R.string.outsideOfSchedule, and any
        // other type gives an empty string; getDetailsText follows the same split.
        return if (policyType == WorkHourPolicyType.CLOCK_IN) context.resources.getString(R.string.notClockedIn) else
            if (policyType == WorkHourPolicyType.SCHEDULE) context.resources.getString(R.string.outsideOfSchedule) else ""
    }

    override fun getDetailsText(): String {
        return if (policyType == WorkHourPolicyType.CLOCK_IN) context.resources.getString(R.string.youMustClockIn) else
            if (policyType == WorkHourPolicyType.SCHEDULE) context.resources.getString(R.string.availableDuringScheduledHours) else ""
    }


    override fun showBlock(isClockedIn: WorkHourPolicyType) {
        policyType = isClockedIn
        BlockerActivity.showBlocker(context, this)
    }

    override fun setBlockUICallback(blockUICallback: BlockUI.BlockUICallback) {
        this.blockUICallback = blockUICallback
    }
}
