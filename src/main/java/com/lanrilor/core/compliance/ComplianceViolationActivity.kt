/*
 * Shows a full-screen compliance violation notice, laid out for either a wipe or a UI block
 * depending on the action of the intent that launched it. The screen is redrawn on every resume
 * and, while started, on every compliance result, through a listener registered in onStart and
 * removed in onStop. The companion holds intents built once for each kind of violation, and
 * getViolationIntent picks one from the non-compliant results stored in ComplianceResultStore.
 * Once the wipe layout is shown, a block intent cannot replace it until the continue button clears
 * the wiped flag.
 */
package com.lanrilor.core.compliance

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.jvm.JvmStatic

internal class ComplianceViolationActivity : AppCompatActivity(), ComplianceListener {

    /**
     * Set when the wipe layout is drawn; it stops a later UI-block intent from overwriting that
     * layout until onContinueButtonClicked resets it.
     */
    private var wiped = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ResourceIds.LayoutIds.awsdk_compliance_policy)
    }

    override fun onStart() {
        super.onStart()
        // The listener is paired with removal in onStop, so results only redraw the screen while
        // it is visible.
        ComplianceManager.addListener(this)
    }

    override fun onResume() {
        super.onResume()
        intent?.let {
            showViolation(it)
        }
    }

    /**
     * Redraws from the launching intent rather than from taskResultList, so the block summary is
     * read again from ComplianceResultStore.
     */
    override fun onComplianceResults(taskResultList: List<ComplianceTaskResult>) {
        intent?.let {
            showViolation(it)
        }
    }

    private fun showViolation(intent: Intent) {
        // A null action matches neither branch, and the layout is left as inflated.
        if (intent.action.equals(ACTION_WIPE, ignoreCase = true)) {
            val extras = intent.extras
            wiped = true
            findViewById<ImageView>(ResourceIds.ViewIds.policyViolationImage)!!.setImageResource(ResourceIds.DrawableIds.wipe)
            supportActionBar?.title = getString(ResourceIds.StringIds.app_access_revoked)
            findViewById<Button>(ResourceIds.ViewIds.continueAction)!!.visibility = View.VISIBLE
            findViewById<TextView>(ResourceIds.ViewIds.policyViolationAction)!!.text =
                extras?.getString(EXTRA_POLICY_ACTION)
            findViewById<TextView>(ResourceIds.ViewIds.policyViolationDetails)!!.text = extras?.getString(EXTRA_RESULT_DETAILS)
        } else if (!wiped && intent.action.equals(ACTION_UI_BLOCK, ignoreCase = true)) {
            supportActionBar?.title = getString(ResourceIds.StringIds.compliance_app_acess_denied)
            findViewById<TextView>(ResourceIds.ViewIds.policyViolationAction)!!.apply {
                setText(ResourceIds.StringIds.compliance_policy_violated)
                setTypeface(null, Typeface.BOLD)
            }
            findViewById<TextView>(ResourceIds.ViewIds.policyViolationDetails)!!.apply {
                // A blank block summary means nothing is blocking any more, so the activity
                // finishes itself; the blank text is still assigned first.
                text = ComplianceResultStore.getUiSummary(ComplianceAction.BLOCK).also { if (it.isBlank()) finish() }
            }
            findViewById<Button>(ResourceIds.ViewIds.continueAction)!!.visibility = View.GONE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(ResourceIds.MenuIds.awsdk_compliance_result_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            ResourceIds.ViewIds.complianceResultmenuItem -> {
                val i = Intent(this, AWComplianceResultActivity::class.java)
                startActivity(i)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Left empty so that back presses cannot dismiss the violation screen.
     */
    override fun onBackPressed() {

    }

    /**
     * Clears wiped so a later block intent can render again, then closes the screen.
     */
    fun onContinueButtonClicked(view: View) {
        wiped = false
        finish()
    }

    override fun onStop() {
        super.onStop()
        ComplianceManager.removeListener(this)
    }

    companion object StubWrapper {

        const val EXTRA_POLICY_ACTION = "policy_action"
        const val EXTRA_RESULT_DETAILS = "result_details"
        const val ACTION_WIPE = "com.lanrilor.compliance.ACTION_WIPE"
        const val ACTION_UI_BLOCK = "com.lanrilor.compliance.ACTION_UI_BLOCK"

        /**
         * Companion intents are built when the companion is first loaded, so
         * ComplianceManager.appContext must be non-null by then. Their extras, such as the
         * summaries, are read at that moment, and the same instances are handed to every caller.
         */
        private val uiBlockIntent =
            Intent(ACTION_UI_BLOCK).apply {
                // NEW_TASK allows starting from a non-activity context, and setting the package
                // restricts resolution to this app.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                `package` = ComplianceManager.appContext!!.packageName
            }

        private val wipeAppDataIntent =
            Intent(ACTION_WIPE).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra(EXTRA_POLICY_ACTION, ComplianceManager.appContext!!.getString(ResourceIds.StringIds.policy_action_wipe))
                putExtra(EXTRA_RESULT_DETAILS, ComplianceResultStore.getUiSummary(ComplianceAction.WIPE_APP_DATA))
                `package` = ComplianceManager.appContext!!.packageName
            }

        @JvmStatic
        fun notifyInactivity(context: Context): Boolean {
            if (ComplianceManager.appLifecycleDelegate.isAppInForeground) {
                with(appWipeIntent) {
                    if (getStringExtra(EXTRA_RESULT_DETAILS).isNullOrEmpty()) {
                        putExtra(
                            EXTRA_RESULT_DETAILS,
                            context.getString(ResourceIds.StringIds.inactivity_compliance_desc).format("")
                        )
                    }
                    context.startActivity(this)
                }
                return true
            } else {
                return false
            }
        }

        @JvmStatic
        fun getUiBlockIntent(): Intent = uiBlockIntent

        @JvmStatic
        fun getWipeAppDataIntent(): Intent = wipeAppDataIntent

        @JvmStatic
        fun getViolationIntent(): Intent? {
            // Checks run in order: WIPE, then BLOCK, then WIPE_APP_DATA. For example, results that
            // are non-compliant under both BLOCK and WIPE_APP_DATA yield the block intent. The
            // result is null when none is found.
            return when {
                ComplianceResultStore.getNonCompliantResults(ComplianceAction.WIPE).isNotEmpty() -> {
                    getWipeAppDataIntent()
                }
                ComplianceResultStore.getNonCompliantResults(ComplianceAction.BLOCK).isNotEmpty() -> {
                    getUiBlockIntent()
                }
                ComplianceResultStore.getNonCompliantResults(ComplianceAction.WIPE_APP_DATA).isNotEmpty() -> {
                    getAppWipeIntent()
                }
                else -> null
            }
        }

        private val appWipeIntent =
            Intent(ACTION_WIPE).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra(EXTRA_POLICY_ACTION, ComplianceManager.appContext!!.getString(ResourceIds.StringIds.compliance_app_wipe))
                putExtra(EXTRA_RESULT_DETAILS, ComplianceResultStore.getUiSummary(ComplianceAction.WIPE_APP_DATA))
                `package` = ComplianceManager.appContext!!.packageName
            }

        @JvmStatic
        fun getAppWipeIntent(): Intent = appWipeIntent
    }
}
