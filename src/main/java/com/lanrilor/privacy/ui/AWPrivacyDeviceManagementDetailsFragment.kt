/*
 * Shows a screen of device-management changes for one item type, with a toolbar whose Up button
 * goes back. When the view is created it reads the item type and title from the fragment arguments
 * and puts the type on a view model shared with the activity. It then observes that model's change
 * list, showing a progress bar until a non-empty list arrives and then a list that does not scroll
 * itself. The host activity must be an AWPrivacyMainActivity, because the view-model lookup casts
 * to it.
 */
package com.lanrilor.privacy.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanrilor.privacy.R
import com.lanrilor.privacy.changeNotification.PrivacyViewModel

class AWPrivacyDeviceManagementDetailsFragment : Fragment() {

    /**
     * Assigned in onCreateView before setupToolbar runs, and both helpers read it, so it must not
     * be used before that point.
     */
    private lateinit var mView : View
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        mView = inflater.inflate(R.layout.gdpr_data_collection_fragment, container, false)
        setupToolbar()
        setHasOptionsMenu(true)
        return mView
    }

    private fun setupToolbar(){
        // Loading starts here, before the toolbar is configured, on every view creation.
        loadDataCollectionDetails()
        val toolbar: Toolbar = mView.findViewById(R.id.gdpr_privacy_toolbar)!!
        val title = arguments?.getString("DEVICE_MANAGEMENT_DETAILS_TITLE") ?: getString(R.string.gdpr_mdm_data)
        toolbar.title = title
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity).supportActionBar?.setHomeButtonEnabled(true)
    }

    private fun loadDataCollectionDetails() {
        // The argument must match a DeviceManagementItemType constant name exactly, since valueOf
        // looks it up by name.
        val dmItemType = arguments?.getString("DEVICE_MANAGEMENT_ITEM_TYPE") ?: ""
        // Scoped to the activity, so the model and its selected type outlive this fragment's view.
        val viewModel = ViewModelProviders.of(activity as AWPrivacyMainActivity).get(DeviceManagementDetailsViewModel::class.java)
        val progressBar: ProgressBar = mView.findViewById(R.id.dmDataFetchProgressBar)!!
        val scrollView : ScrollView = mView.findViewById<ScrollView>(R.id.gdpr_data_collection_scroll_view)!!
        viewModel.selectedItemType.value = AWPrivacyData.DeviceManagementItemType.valueOf(dmItemType)
        viewModel.subscribeToDmWebClipFetch()
        viewModel.getChangeItems().observe(viewLifecycleOwner, object : Observer<List<PrivacyViewModel>> {
            override fun onChanged(t: List<PrivacyViewModel>?) {
                // A null list and an empty list both become null, so the loading state stays until
                // at least one item arrives.
                val list = t?.run {
                    if (isEmpty()) {
                        null
                    } else {
                        this
                    }
                }
                if (list != null) {
                    progressBar.visibility = View.GONE
                    scrollView.visibility = View.VISIBLE
                    mView.findViewById<RecyclerView>(R.id.gdpr_data_collection_list)!!.apply {
                        layoutManager = object : LinearLayoutManager(activity) {
                            // The list does not scroll itself, so the enclosing ScrollView scrolls
                            // all the content together.
                            override fun canScrollVertically(): Boolean = false
                        }
                        // A fresh adapter is built for each new list that arrives.
                        adapter = ChangeListAdapter(activity as AppCompatActivity, list)
                    }
                } else {
                    progressBar.visibility = View.VISIBLE
                    scrollView.visibility = View.GONE
                }
            }
        })
        viewModel.refreshChanges()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The Up arrow acts like Back, and returning true marks the click as handled.
                activity?.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
