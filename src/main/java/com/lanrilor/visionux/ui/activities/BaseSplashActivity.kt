/*
 * Shows a splash screen in a theme the subclass picks, locks phones to portrait, and tints the
 * splash progress bar with the theme's branding color. onCreate sets the theme, inflates the
 * layout, fixes the orientation and then tints; the tinting must come after setContentView because
 * it looks up the progress bar in that layout.
 */
package com.lanrilor.visionux.ui.activities

import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.widget.ProgressBar
import androidx.annotation.VisibleForTesting
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import lib.ui.core.resources.UiResources
import app.card.binding.isTablet

abstract class BaseSplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(if (getSplashTheme() != 0) getSplashTheme() else UiResources.StyleResources.VisionTheme_Splash_Default)
        setContentView(UiResources.LayoutIds.vx_splash_screen)
        if (!isTablet()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        applyProgressTint()
    }

    /**
     * Return a style resource id, or 0 to use the default splash theme.
     */
    abstract fun getSplashTheme(): Int

    @VisibleForTesting
    fun applyProgressTint() {
        val appBrandingAttributes = obtainStyledAttributes(UiResources.StyleableResources.AppBranding)

        val progressBarColor = ContextCompat.getColor(
            applicationContext,
            appBrandingAttributes.getResourceId(
                UiResources.StyleableResources.AppBranding_appColor,
                UiResources.ColorResources.default_progress_bar_color
            )
        )
        appBrandingAttributes.recycle()

        val progressBar: ProgressBar = findViewById(UiResources.IdResources.splash_progress)
        // progressTintList only exists from API 21, so older versions color-filter the progress
        // drawable instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            progressBar.progressDrawable.setColorFilter(progressBarColor, PorterDuff.Mode.SRC_IN)
        } else {
            progressBar.progressTintList = ColorStateList.valueOf(progressBarColor)
        }
    }
}
