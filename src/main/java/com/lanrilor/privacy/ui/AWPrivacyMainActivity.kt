/*
 * Shows the privacy consent flow for a configuration, a preview flag and an optional change set,
 * all read from the launching intent. The first screen is the changes list when a change set came,
 * otherwise the device-management summary. Later screens replace it in one container whenever a
 * fragment calls navigate. Accept, decline, the changes screen's accept, and back on an empty back
 * stack all end in finishWith. It records the answer, reports it through PrivacyManager and
 * closes. The shared answered flag makes any later tap or back press after the first answer only
 * close the activity.
 */
package com.lanrilor.privacy.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.lanrilor.privacy.AWPrivacyConfig
import com.lanrilor.privacy.AWPrivacyResultType
import com.lanrilor.privacy.AWPrivacyUserOptInStatus
import com.lanrilor.privacy.PrivacyKeys
import com.lanrilor.privacy.PrivacyManager
import com.lanrilor.privacy.PrivacyResult
import com.lanrilor.privacy.R
import com.lanrilor.privacy.changeNotification.ChangeSet

/**
 * The privacy consent screen PrivacyManager starts: it shows what device management can and cannot
 * see (or, when the configuration changed, the changes), and records the user's answer. Accepting
 * stores the consent and the accepted configuration; declining leaves consent required. Either way the
 * caller's callback gets the result. In preview mode nothing is recorded.
 */
class AWPrivacyMainActivity : AppCompatActivity(), AWPrivacyFragmentCallback {

    /**
     * Parcelled configuration from the intent. It is passed to every screen and, on accept, stored
     * as the accepted one. When the intent carried none it stays null, and accepting then stores
     * no configuration.
     */
    private var config: AWPrivacyConfig? = null
    /**
     * When true, both buttons are hidden and finishWith neither records nor reports anything; it
     * only closes.
     */
    private var preview = false
    /**
     * Set by the first finishWith call outside preview, so the preferences are written and the
     * result reported at most once per activity instance.
     */
    private var answered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.gdpr_privacy_main_activity)
        config = intent.getParcelableExtra(PrivacyKeys.CONFIG_DATA_KEY)
        preview = intent.getBooleanExtra(PrivacyKeys.PREVIEW_PRIVACY_POLICY_KEY, false)
        val changeSet = intent.getParcelableExtra<ChangeSet>(CHANGE_SET_ARG_KEY)

        // The layout must contain both buttons; the !! throws during onCreate otherwise.
        val accept = findViewById<Button>(R.id.gdpr_privacy_accept)!!
        val decline = findViewById<Button>(R.id.gdpr_privacy_decline)!!
        // The changes screen has its own accept button.
        val showButtons = !preview && changeSet == null
        accept.visibility = if (showButtons) View.VISIBLE else View.GONE
        decline.visibility = if (showButtons) View.VISIBLE else View.GONE
        accept.setOnClickListener { finishWith(true) }
        decline.setOnClickListener { finishWith(false) }

        // Only on first creation: after recreation the fragment manager restores the shown screen
        // and its back stack, and replacing it here would discard that state.
        if (savedInstanceState == null) {
            val args = Bundle().apply {
                putParcelable(PrivacyKeys.CONFIG_DATA_KEY, config)
                changeSet?.let { putParcelable(CHANGE_SET_ARG_KEY, it) }
            }
            // The first screen is never put on the back stack, so back from it reaches the decline
            // branch of onBackPressed.
            val first = if (changeSet != null) DeviceManagementChangesFragment() else AWPrivacyDeviceManagementFragment()
            show(first, args, false)
        }
    }

    /**
     * Only targetType picks the screen; target types other than the three listed do nothing.
     */
    override fun navigate(
        addToBackStack: Boolean,
        currentType: AWPrivacyFragmentsType,
        targetType: AWPrivacyFragmentsType,
        args: Bundle?
    ) {
        when (targetType) {
            AWPrivacyFragmentsType.DEVICE_MANAGEMENT_FRAGMENT ->
                show(AWPrivacyDeviceManagementFragment(), withConfig(args), addToBackStack)
            AWPrivacyFragmentsType.DEVICE_MANAGEMENT_DETAILS_FRAGMENT ->
                show(AWPrivacyDeviceManagementDetailsFragment(), withConfig(args), addToBackStack)
            // The changes screen's accept button: the changed configuration is accepted.
            AWPrivacyFragmentsType.DEVICE_MANAGEMENT_DETAIL_CHANGE_FRAGMENT -> finishWith(true)
            else -> Unit
        }
    }

    /**
     * Reuses the caller's bundle when one is given and adds the activity's configuration. For
     * example, a list row's title and item type arrive together with the same config every screen
     * sees.
     */
    private fun withConfig(args: Bundle?): Bundle =
        (args ?: Bundle()).apply { putParcelable(PrivacyKeys.CONFIG_DATA_KEY, config) }

    private fun show(fragment: Fragment, args: Bundle, addToBackStack: Boolean) {
        fragment.arguments = args
        val transaction = supportFragmentManager.beginTransaction()
            .replace(R.id.gdpr_privacy_fragment_container, fragment)
        // A back-stacked screen lets back return to the previous one instead of counting as a
        // decline.
        if (addToBackStack) {
            transaction.addToBackStack(null)
        }
        transaction.commit()
    }

    private fun finishWith(accepted: Boolean) {
        if (!preview && !answered) {
            answered = true
            if (accepted) {
                PrivacyManager.putBooleanPref(PrivacyKeys.USER_CONSENT_REQUIRED_KEY, false)
                PrivacyManager.putBooleanPref(PrivacyKeys.PRIVACY_ACCEPTED_KEY, true)
                // Stores the accepted configuration, its hash and the latest web clip.
                config?.let { PrivacyManager.privacySettings.updateConfig(it) }
            }
            // A decline reports UNKNOWN. An accept reports the data-sharing opt-in as stored in
            // preferences, with analytics disabled when the key is unset.
            val optIn = when {
                !accepted -> AWPrivacyUserOptInStatus.UNKNOWN
                PrivacyManager.getBooleanPref(PrivacyKeys.DATA_SHARING_OPT_IN_KEY, false) -> AWPrivacyUserOptInStatus.ENABLE_ANALYTICS
                else -> AWPrivacyUserOptInStatus.DISABLE_ANALYTICS
            }
            val type = if (accepted) AWPrivacyResultType.SUCCESS else AWPrivacyResultType.CANCEL
            PrivacyManager.notifyResult(PrivacyResult(type, optIn))
        }
        // Runs even in preview or after an earlier answer, so those paths just close.
        finish()
    }

    override fun onBackPressed() {
        // With screens on the back stack, back pops one; on the first screen it counts as a
        // decline, which reports CANCEL.
        if (supportFragmentManager.backStackEntryCount > 0) {
            super.onBackPressed()
        } else {
            finishWith(false)
        }
    }
}
