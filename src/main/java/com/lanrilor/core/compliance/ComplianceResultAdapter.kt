/*
 * RecyclerView adapter that lists the results held in ComplianceResultStore, sorted by their
 * status value. Every access to sortedList re-reads and re-sorts the store, so the count and each
 * bound row reflect the store at that moment. Each row shows name and status, a reason and failure
 * action only when present, and the raw payload only for UNKNOWN status.
 */
package com.lanrilor.core.compliance

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanrilor.core.compliance.ResourceIds.LayoutIds
import com.lanrilor.core.compliance.ResourceIds.ViewIds

/**
 * Adapter showing the compliance results {@link ComplianceTaskResult} held by ComplianceResultStore.
 * The results are arranged with respect to ComplianceStatus in ascending order
 */
class ComplianceResultAdapter : RecyclerView.Adapter<ComplianceResultAdapter.ResultViewHolder>() {
    /**
     * Orders by the status's status value using its natural ordering, which is also the text shown
     * in the row.
     */
    class StatusComparator : Comparator<ComplianceTaskResult> {
        override fun compare(lhs: ComplianceTaskResult, rhs: ComplianceTaskResult): Int {
            return compareValues(lhs.status.status, rhs.status.status)
        }
    }

    /**
     * A getter with no cache: getItemCount and every bind sort the full store again.
     */
    private val sortedList
        get() = ComplianceResultStore.getAllResults().sortedWith(StatusComparator()).toList()

    override fun getItemCount(): Int = sortedList.count()

    override fun onBindViewHolder(viewHolder: ResultViewHolder, position: Int) {
        val report = sortedList[position] ?: return
        with(viewHolder.itemView) {
            findViewById<TextView>(ViewIds.policyName)!!.text = report.complianceTaskName
            findViewById<TextView>(ViewIds.complianceStatus)!!.run { text = report.status.status}

            // Sections are set GONE or VISIBLE on every bind, so a recycled row never keeps a
            // reason, action or payload left from an earlier item.
            if (report.uiString.isNullOrBlank()) {
                findViewById<RelativeLayout>(ViewIds.reasonlayout)!!.visibility = View.GONE
            } else {
                findViewById<RelativeLayout>(ViewIds.reasonlayout)!!.visibility = View.VISIBLE
                val reason = findViewById<TextView>(ViewIds.uiStringValue)!!
                val uiString = report.uiString
                reason.text = uiString
            }

            if (report.failureAction?.name.isNullOrBlank()) {
                findViewById<RelativeLayout>(ViewIds.actionLayout)!!.visibility = View.GONE
            } else {
                findViewById<RelativeLayout>(ViewIds.actionLayout)!!.visibility = View.VISIBLE
                val action = findViewById<TextView>(ViewIds.actionTaken)!!
                action.text = report.failureAction?.name
            }
            // The raw payload is shown only when the status is UNKNOWN.
            if (report.status == ComplianceStatus.UNKNOWN) {
                findViewById<RelativeLayout>(ViewIds.payloadLayout)!!.visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.payloadData)!!.text = report.payload?.toString()
            } else {
                findViewById<RelativeLayout>(ViewIds.payloadLayout)!!.visibility = View.GONE
            }

        }
    }

    /**
     * attachToRoot is false because the RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int) =
            ResultViewHolder(LayoutInflater.from(viewGroup.context)
                    .inflate(LayoutIds.awsdk_compliance_result_item, viewGroup, false))

    class ResultViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
