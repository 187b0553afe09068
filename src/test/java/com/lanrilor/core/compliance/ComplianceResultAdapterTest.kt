package com.lanrilor.core.compliance

import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ComplianceResultAdapterTest {

    @Test
    fun unknownResultShowsItsPayloadInThePayloadRow() {
        ComplianceResultStore.clearTaskResults()
        ComplianceResultStore.updatePolicyResults(listOf(ComplianceTaskResult(
            ComplianceStatus.UNKNOWN, null, "OsVersionTask", null, "OS version cannot be found in the rule")))

        val adapter = ComplianceResultAdapter()
        val holder = adapter.onCreateViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), 0)
        adapter.onBindViewHolder(holder, 0)

        val payloadData = holder.itemView.findViewById<TextView>(ResourceIds.ViewIds.payloadData)
        assertEquals("OS version cannot be found in the rule", payloadData.text.toString())
    }
}
