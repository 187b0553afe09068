/*
 * Builds the device-management privacy screen: a fixed, non-scrolling list of three bold entries,
 * a header naming the configured application, and a toolbar installed as the activity's action
 * bar. onAttach stores the hosting activity as the navigation callback before onCreateView runs,
 * and setupViews hands that callback to the list adapter. Taps on the toolbar's up button are
 * passed to the activity's back handling.
 */
package com.lanrilor.privacy.ui

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanrilor.privacy.AWPrivacyConfig
import com.lanrilor.privacy.R

class AWPrivacyDeviceManagementFragment : Fragment() {

    private lateinit var mView: View
    private lateinit var fragmentCallback: AWPrivacyFragmentCallback
    /**
     * Each entry sets only detailsTitle, with title left null, and uses the same details fragment
     * type; itemType is the only field telling the three entries apart. They are added in the
     * order WhatWeCannotSee, WhatWeCollect, HowWeCanProtectYou.
     */
    private fun createDeviceManagementItems(): ArrayList<AWPrivacyData> {
        val deviceManagementItems = ArrayList<AWPrivacyData>()
        val whatWeCannotSeeItem = AWPrivacyData().apply {
            detailsTitle = getString(R.string.WhatWeCannotSee)
            title = null
            fragmentType = AWPrivacyFragmentsType.DEVICE_MANAGEMENT_DETAILS_FRAGMENT
            itemType = AWPrivacyData.DeviceManagementItemType.WhatWeCannotSee
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }

        deviceManagementItems.add(whatWeCannotSeeItem)

        val whatWeCollectItem = AWPrivacyData().apply {
            detailsTitle = getString(R.string.WhatWeCollect)
            title = null
            fragmentType = AWPrivacyFragmentsType.DEVICE_MANAGEMENT_DETAILS_FRAGMENT
            itemType = AWPrivacyData.DeviceManagementItemType.WhatWeCollect
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }

        deviceManagementItems.add(whatWeCollectItem)

        val howWeCanProtectYouItem = AWPrivacyData().apply {
            detailsTitle = getString(R.string.HowWeCanProtectYou)
            title = null
            fragmentType = AWPrivacyFragmentsType.DEVICE_MANAGEMENT_DETAILS_FRAGMENT
            itemType = AWPrivacyData.DeviceManagementItemType.HowWeCanProtectYou
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }

        deviceManagementItems.add(howWeCanProtectYouItem)

        return deviceManagementItems
    }

    private fun setupViews() {
        val recyclerView = mView.findViewById<RecyclerView>(R.id.gdpr_privacy_dm_list)!!
        // Turning off vertical scrolling stops the RecyclerView from scrolling on its own.
        val layoutManager = object : LinearLayoutManager(activity) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        recyclerView.setLayoutManager(layoutManager)
        recyclerView.setAdapter(PrivacyListAdapter(activity, createDeviceManagementItems(), fragmentCallback))

        val descriptionTextView = mView.findViewById<TextView>(R.id.gdpr_privacy_dm_text)!!
        // The "privacyconfigdata" argument is required: if the arguments or the key are missing,
        // null reaches the non-null cast and it throws.
        val privacyConfigData = arguments?.takeIf { it.containsKey("privacyconfigdata") }
                ?.get("privacyconfigdata") as AWPrivacyConfig
        descriptionTextView.text =
                getString(R.string.gdpr_device_management_header_body, privacyConfigData.applicationName)
        val toolbar = mView.findViewById<Toolbar>(R.id.gdpr_privacy_toolbar)!!
        toolbar.title = getString(R.string.gdpr_mdm_data)
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity).supportActionBar?.setHomeButtonEnabled(true)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The hosting activity must implement AWPrivacyFragmentCallback, or this cast throws.
        fragmentCallback = activity as AWPrivacyFragmentCallback
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        mView = inflater.inflate(R.layout.gdpr_privacy_device_management_fragment, container, false)
        setupViews()
        // Without this call, onOptionsItemSelected would not receive the toolbar's home item.
        setHasOptionsMenu(true)
        return mView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // This id is sent by the up arrow that setupViews enables on the support action bar.
            android.R.id.home -> {
                activity?.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
