/*
 * Decides from the SDK's DataLossPreventionV2 settings bundle whether a watermark overlay should
 * show, and makes an activity's window match that decision. applyWatermark looks up the current
 * view and asks isWatermarkEnabled. When enabled, it inflates the watermark layout into the decor
 * view if it is absent, then shows it and pushes OverlayText into it; otherwise it hides any
 * existing view. SDKContext is fetched from Koin on each call, so the outcome follows the settings
 * present at that moment.
 */
package com.lanrilor.login

import android.app.Activity
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup

import com.lanrilor.core.R
import com.lanrilor.login.ui.AWWatermarkView
import com.lanrilor.sdk.context.SDKContext

import org.koin.java.KoinJavaComponent

class WatermarkController {


    /**
     * True only when the SDK is not IDLE, the bundle exists, EnableDataLossPrevention and
     * EnableWatermark both parse as true, and OverlayText is non-empty; a missing flag counts as
     * "false".
     */
    private fun isWatermarkEnabled(): Boolean {
        val sdkContext = KoinJavaComponent.get<SDKContext>(SDKContext::class.java)
        if (sdkContext.state == SDKContext.State.IDLE) {
            return false
        }

        val sdkDlpEnabledOptions = sdkContext.sdkSettings.getFirstBundle("DataLossPreventionV2") ?: return false
        var result = sdkDlpEnabledOptions.getString("EnableDataLossPrevention", "false")!!.toBoolean()
        if (!result) {
            return false
        }

        result = sdkDlpEnabledOptions.getString("EnableWatermark", "false")!!.toBoolean()
        if (!result) {
            return false
        }

        // Check for overlay text
        return (!TextUtils.isEmpty(sdkDlpEnabledOptions.getCharSequence("OverlayText")))
    }

    fun applyWatermark(activity: Activity) {
        val watermarkView = activity.findViewById<AWWatermarkView>(R.id.ws1sdk_watermark_view)
        if (isWatermarkEnabled()) {
            // If watermark view is null, attempt to inflate it
            if (watermarkView == null) {
                activity.layoutInflater.inflate(
                    R.layout.watermark,
                    activity.window.decorView.rootView as ViewGroup,
                    true
                )
            }
            // Looked up again after the possible inflate, because the earlier lookup is null
            // whenever the layout was just added.
            val newWatermarkView = activity.findViewById<AWWatermarkView>(R.id.ws1sdk_watermark_view)!!
            newWatermarkView.visibility = View.VISIBLE
            val overlayText = KoinJavaComponent.get<SDKContext>(SDKContext::class.java).sdkSettings
                .getFirstBundle("DataLossPreventionV2").getString("OverlayText", "")

            // Only update text if it has changed
            if (overlayText != newWatermarkView.text) {
                newWatermarkView.text = overlayText
            }
        } else {
            // Hide the watermark view if the feature is disabled
            watermarkView?.visibility = View.GONE
        }
    }
}
