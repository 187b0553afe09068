package com.lanrilor.privacy.ui

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.lanrilor.privacy.changeNotification.ChangeSet

/**
 * Pager adapter mapping the Device Management delta map to a view pager fragment supporting
 * each [DmChangeType]
 *
 * @param fragmentMgr the child fragment manager of the fragment containing the ViewPager
 * @param behaviour the fragment behaviour passed on to the base pager adapter
 * @param dmDeltaMap Map that contains the [DmChangeType] names as keys, and [ChangeSet.Delta] values
 */
class DmChangePagerAdapter(fragmentMgr: FragmentManager,
                           behaviour: Int,
                           private val dmDeltaMap: Map<String, ChangeSet.Delta>,
                           private val context: Context)
    : androidx.fragment.app.FragmentStatePagerAdapter(fragmentMgr, behaviour) {

    override fun getCount(): Int {
        // One page per non-null delta; zero pages when the change set has none.
        return dmDeltaMap.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // The key list follows map insertion order, so titles and getItem positions line up.
        with(dmDeltaMap.keys.toList()) {
            return if (size > 1)
                // Returns null for a single page, matching the hidden tab bar; valueOf throws for
                // a key that is not a DmChangeType name.
                DmChangeType.valueOf(this[position]).getLabel(context) else null
        }
    }

    override fun getItem(position: Int): Fragment {
        val fragment = AWPrivacyDeviceManagementDetailChangeCommonFragment()
        // With an empty map the fragment gets no arguments; getCount returns 0 then, so normally
        // no page is requested.
        if (dmDeltaMap.isNotEmpty()) {
            with(Bundle()) {
                // Each page gets its delta and the type name under the shared argument keys.
                val (typeString, delta) = dmDeltaMap.toList()[position]
                putParcelable(DELTA_ARG_KEY, delta)
                putString(TYPE_ARG_KEY, typeString)
                fragment.arguments = this
            }
        }
        return fragment
    }
}
