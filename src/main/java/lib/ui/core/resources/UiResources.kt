/*
 * Re-exposes resource IDs from the kit's generated R class, grouped into nested objects by
 * resource kind. Each entry is a @JvmField, so Java callers read it as a plain static field, for
 * example UiResources.IdResources.icon, with no getter. The values are copied from R when each
 * nested object is first loaded.
 */
package lib.ui.core.resources

import com.lanrilor.visionux.R

/**
 * The vision UI kit's resources, grouped by kind, as its components name them.
 */
object UiResources {

    object LayoutIds {
        @JvmField val component_banner = R.layout.component_banner
        @JvmField val vx_splash_screen = R.layout.vx_splash_screen
    }

    object IdResources {
        @JvmField val doubleLine = R.id.doubleLine
        @JvmField val icon = R.id.icon
        @JvmField val information = R.id.information
        /**
         * The name here is largeLabel, but the value is R.id.navigation_bar_item_large_label_view,
         * so code using largeLabel gets that view's ID.
         */
        @JvmField val largeLabel = R.id.navigation_bar_item_large_label_view
        @JvmField val message = R.id.message
        @JvmField val primaryAction = R.id.primaryAction
        @JvmField val secondaryAction = R.id.secondaryAction
        @JvmField val singleLine = R.id.singleLine
        @JvmField val splash_progress = R.id.splash_progress
    }

    object ColorResources {
        @JvmField val bottom_nav_icon_color_unselected = R.color.bottom_nav_icon_color_unselected
        @JvmField val bottom_nav_text_color_unselected = R.color.bottom_nav_text_color_unselected
        @JvmField val default_blue = R.color.default_blue
        @JvmField val default_progress_bar_color = R.color.default_progress_bar_color
        @JvmField val obsidian2 = R.color.obsidian2
    }

    object AttrResources {
        @JvmField val selected_tint_color = R.attr.selected_tint_color
        @JvmField val single_tone_icon = R.attr.single_tone_icon
    }

    object StyleResources {
        @JvmField val VisionTheme_Splash_Default = R.style.VisionTheme_Splash_Default
        @JvmField val WrapView = R.style.WrapView
    }

    object StyleableResources {
        /**
         * AppBranding is the styleable int array passed to obtainStyledAttributes.
         * AppBranding_appColor is an index into the TypedArray that call returns.
         */
        @JvmField val AppBranding = R.styleable.AppBranding
        @JvmField val AppBranding_appColor = R.styleable.AppBranding_appColor
        /**
         * Banner is likewise the attribute array, and each Banner_ entry below is its index in the
         * resulting TypedArray.
         */
        @JvmField val Banner = R.styleable.Banner
        @JvmField val Banner_bannerIcon = R.styleable.Banner_bannerIcon
        @JvmField val Banner_bannerMessage = R.styleable.Banner_bannerMessage
        @JvmField val Banner_bannerType = R.styleable.Banner_bannerType
        @JvmField val Banner_primaryActionColor = R.styleable.Banner_primaryActionColor
        @JvmField val Banner_primaryActionText = R.styleable.Banner_primaryActionText
        @JvmField val Banner_secondaryActionColor = R.styleable.Banner_secondaryActionColor
        @JvmField val Banner_secondaryActionText = R.styleable.Banner_secondaryActionText
    }
}
