/*
 * Shows the added and removed entries of a change delta passed in through the fragment arguments,
 * each side with its own heading and list. onCreateView only inflates the layout, and
 * onViewCreated does the rest once the views exist. It reads the delta and a change-type name from
 * the arguments, and for each non-empty side it sets the heading, makes the list visible and gives
 * it a ChangeListAdapter. The adapter is fed by buildItems, which turns the MainItem entries into
 * view models. Without a delta, both sections are left as inflated.
 */
package com.lanrilor.privacy.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanrilor.privacy.R
import com.lanrilor.privacy.changeNotification.ChangeSet
import com.lanrilor.privacy.changeNotification.MainItem
import com.lanrilor.privacy.changeNotification.PrivacyViewModel

class AWPrivacyDeviceManagementDetailChangeCommonFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dm_changes_common_view, container, false)
    }

    @Suppress("DuplicatedCode")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Missing arguments or a missing key both give null, and a null delta skips all the
        // section setup below.
        val diff: ChangeSet.Delta? = arguments?.run {
            if (containsKey("DM_CHANGE_DELTA")) {
                getParcelable("DM_CHANGE_DELTA") as ChangeSet.Delta?
            } else null
        }

        // This is read the same way as the delta; when it is null, the headings get null text but
        // the lists still show.
        val changeType : String? = arguments?.run {
            if (containsKey("DM_CHANGE_TYPE")) {
                getString("DM_CHANGE_TYPE")
            } else null
        }

        diff?.run {
            // `isNotEmpty() == true` treats a null list and an empty list alike, so in both cases
            // this section keeps its inflated state.
            added.let { addedList ->
                if (addedList?.isNotEmpty() == true) {
                    view.findViewById<TextView>(R.id.dm_collected_added_text_1)!!.apply {
                        // The stored name must match a DmChangeType constant. The first status
                        // label heads the added entries and the second heads the removed ones.
                        text = changeType?.run { DmChangeType.valueOf(this).getStatusLabels(requireContext()).first }
                        visibility = View.VISIBLE
                    }
                    view.findViewById<RecyclerView>(R.id.gdpr_privacy_dm_change_list_1)!!.apply {
                        visibility = View.VISIBLE
                        // Vertical scrolling is switched off for this list's layout manager, so
                        // the list never scrolls on its own.
                        layoutManager = object : LinearLayoutManager(activity) {
                            override fun canScrollVertically(): Boolean = false
                        }
                        adapter = ChangeListAdapter(activity as AppCompatActivity, buildItems( addedList))
                    }
                }
            }

            // This mirrors the added branch, using the second label, the second heading view and
            // the second list.
            removed.let { removeList ->
                if (removeList?.isNotEmpty() == true) {
                    view.findViewById<TextView>(R.id.dm_notCollected_removed_text_2)!!.apply {
                        text = changeType?.run { DmChangeType.valueOf(this).getStatusLabels(requireContext()).second }
                        visibility = View.VISIBLE
                    }

                    view.findViewById<RecyclerView>(R.id.gdpr_privacy_dm_change_list_2)!!.apply {
                        visibility = View.VISIBLE
                        layoutManager = object : LinearLayoutManager(activity) {
                            override fun canScrollVertically(): Boolean = false
                        }
                        adapter = ChangeListAdapter(activity as AppCompatActivity, buildItems( removeList))
                    }
                }
            }
        }
    }

    /**
     * Converts each MainItem in input order through createView with the host activity, so the
     * output has the same size and order and an empty input gives an empty list. The cast throws
     * if the host is not an AppCompatActivity.
     */
    private fun buildItems(privacyItems : List<MainItem>) : List<PrivacyViewModel>{
        val privacyList = ArrayList<PrivacyViewModel>()
        privacyItems.forEach { item ->
            privacyList.add(item.createView(activity as AppCompatActivity))
        }
        return privacyList
    }

}
