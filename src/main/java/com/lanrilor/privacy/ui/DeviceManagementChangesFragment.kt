/*
 * Shows pending privacy changes, one pager page per non-null delta in the ChangeSet read from the
 * arguments. The deltas are keyed by DmChangeType name and passed to DmChangePagerAdapter, and
 * tabs appear only when there are at least two pages. The accept button asks the hosting activity
 * to navigate to DEVICE_MANAGEMENT_DETAIL_CHANGE_FRAGMENT. The button color and the header's
 * application name come from an optional privacy config argument.
 */
package com.lanrilor.privacy.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.lanrilor.privacy.AWPrivacyConfig
import com.lanrilor.privacy.R
import com.lanrilor.privacy.changeNotification.ChangeSet
import com.google.android.material.tabs.TabLayout

/**
 * Fragment used to show the changes to the privacy info. This class has a
 * [ViewPager] that exposes the [ChangeSet.Delta] instances of the
 * [com.lanrilor.privacy.changeNotification.ChangeSet] via [DmChangePagerAdapter].
 */
class DeviceManagementChangesFragment : Fragment() {

    private lateinit var viewPager: ViewPager
    private lateinit var fragmentCallback: AWPrivacyFragmentCallback
    private lateinit var changeSet: ChangeSet

    /**
     * Builds a map for the [DmChangePagerAdapter] to use.
     *
     * @return [Map] where the key is the [DmChangeType] name and the value is the
     * [ChangeSet.Delta] for the specified change type.
     */
    private fun buildDeltaMap(): Map<String, ChangeSet.Delta> {
        // mutableMapOf keeps insertion order, and the adapter looks up entries by position. Pages
        // therefore follow this order and skip null deltas. For example, null device-management
        // items with non-null permissions and data collection give two pages: APP_PERMISSIONS at 0
        // and DATA_COLLECTION at 1.
        val map = mutableMapOf<String, ChangeSet.Delta>()
        changeSet.deviceManagementItems?.let {
            map[DmChangeType.DEVICE_MANAGEMENT.name] = it
        }
        changeSet.appPermissionItems?.let {
            map[DmChangeType.APP_PERMISSIONS.name] = it
        }
        changeSet.dataCollectionItems?.let {
            map[DmChangeType.DATA_COLLECTION.name] = it
        }
        return map
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.gdpr_privacy_device_management_changes_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // CHANGE_SET_ARG_KEY is required; without it, null reaches the non-null ChangeSet cast and
        // it throws.
        changeSet = arguments?.takeIf { it.containsKey(CHANGE_SET_ARG_KEY) }
                ?.get(CHANGE_SET_ARG_KEY) as ChangeSet
        // This config is optional. When it is absent, the button keeps its layout color and the
        // header is formatted with a null application name.
        val privacyConfigData = arguments?.takeIf { it.containsKey("privacyconfigdata") }
                ?.get("privacyconfigdata") as AWPrivacyConfig?
        val map = buildDeltaMap()
        // 1: only the current page's fragment is resumed
        val viewPagerAdapter = DmChangePagerAdapter(childFragmentManager, 1, map, requireContext())
        viewPager = view.findViewById(R.id.pager)!!
        viewPager.adapter = viewPagerAdapter
        // With one page, the tab layout's visibility is left as the layout sets it, and the
        // adapter returns no page titles.
        if (map.keys.size > 1) {
            view.findViewById<TabLayout>(R.id.tab_layout)!!.let {
                it.visibility = View.VISIBLE
                it.setupWithViewPager(viewPager, true)
            }
        }
        // The hosting activity must implement AWPrivacyFragmentCallback, or this cast throws.
        fragmentCallback = activity as AWPrivacyFragmentCallback
        val acceptButton = view.findViewById<Button>(R.id.gdpr_accept_button)!!
        acceptButton.setOnClickListener {
            val type = AWPrivacyFragmentsType.DEVICE_MANAGEMENT_DETAIL_CHANGE_FRAGMENT
            fragmentCallback.navigate(true, type, type)
        }
        privacyConfigData?.privacyTheme?.apply {
            buttonBackgroundColor?.let {
                acceptButton.setBackgroundColor(it)
            }
        }

        view.findViewById<TextView>(R.id.gdpr_privacy_dm_text)!!
                .text = getString(R.string.gdpr_device_management_header_body, privacyConfigData?.applicationName)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
