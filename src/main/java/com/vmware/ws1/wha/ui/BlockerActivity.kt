/*
 * Shows a full-screen blocking screen whose header and details come from a BlockUI kept in the
 * companion object. showBlocker stores that BlockUI and starts the activity in a new task, unless
 * an instance is already visible. In that case it only swaps the BlockUI. The retry button passes
 * the click to the BlockUI callback's onDismiss, and finishActivity closes whichever instance is
 * visible. The back key is swallowed.
 */
package com.vmware.ws1.wha.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.vmware.ws1.wha.R
import android.view.View

class BlockerActivity : Activity() {

    companion object   {
        /**
         * Shared by every instance and by RetryClickListener; each showBlocker call replaces it,
         * and nothing here clears it.
         */
        private var blockUI:BlockUI? = null
        /**
         * Set in onStart and onResume and cleared in onPause, so it is non-null only while an instance is
         * visible.
         */
        private var activeInstance: BlockerActivity? = null

        /**
         * Does nothing when no instance is between onStart/onResume and onPause.
         */
        fun finishActivity() {
            activeInstance?.finish()
        }

        fun showBlocker(context: Context, blockUI: BlockUI) {
            // A visible blocker keeps its current text until its next onStart or onResume reads
            // the new BlockUI.
            if (activeInstance != null) {
                BlockerActivity.blockUI = blockUI
                return
            }

            BlockerActivity.blockUI = blockUI

            val intent = Intent(context, BlockerActivity::class.java)
            // Adds the new-task flag, which Android requires when starting an activity from a
            // non-Activity context.
            intent.flags = intent.flags + Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }

    /**
     * Reads blockUI at click time, so a click uses the most recently stored BlockUI.
     */
    private object RetryClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            blockUI?.getBlockUICallback()?.onDismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.blocker_ui)

    }

    override fun onPause() {
        super.onPause()
        activeInstance = null
    }

    override fun onResume() {
        super.onResume()

        var header = requireViewById<TextView>(R.id.blocked_header)
        header.text = blockUI?.getHeaderText()

        var content = requireViewById<TextView>(R.id.blocked_details)
        content.text = blockUI?.getDetailsText()
        activeInstance = this
    }

    override fun onStart() {
        super.onStart()
        var header = requireViewById<TextView>(R.id.blocked_header)
        header.text = blockUI?.getHeaderText()

        var content = requireViewById<TextView>(R.id.blocked_details)
        content.text = blockUI?.getDetailsText()

        var button = requireViewById<Button>(R.id.retry_button)
        button.setOnClickListener(RetryClickListener)
        activeInstance = this
    }

    /**
     * Overridden without calling super, so the back key cannot close the blocker.
     */
    override fun onBackPressed() {
    }
}
