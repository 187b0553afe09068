/*
 * Extension helpers on Context, String and AppCompatImageView. They resolve theme colors with
 * resource fallbacks, turn timestamps into localized relative-time strings, convert between dp and
 * pixels, read display and configuration facts, check whether a string is shaped like an email,
 * and start animated drawables. The functions hold no shared state. getTextWidth is the only one
 * that calls another helper, convertDpToPixel.
 */
package app.card.binding

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.AnimatedStateListDrawable
import android.graphics.drawable.AnimatedVectorDrawable
import android.os.Build
import android.os.Handler
import android.text.TextPaint
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.accessibility.AccessibilityManager
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import app.card.ui.res.R
import java.text.SimpleDateFormat
import java.util.Locale

const val TAG = "Extensions"

fun Context.getPrimaryColor(): Int {
    val typedValue = TypedValue()
    // With resolveRefs set to true, references are followed so data holds the final color; a theme
    // without colorPrimary yields white.
    return if (theme.resolveAttribute(R.attr.colorPrimary, typedValue, true)) {
        typedValue.data
    } else {
        Color.WHITE
    }
}

fun Context.getElapsedTime(timeStampInMillis: Long): String {
    val now: Long = System.currentTimeMillis()
    // Whole seconds elapsed; a timestamp in the future gives a negative count and is shown as a
    // month-and-day date instead.
    val diff: Long = (now - timeStampInMillis) / 1000
    val seconds: Int = diff.toInt()

    if (seconds < 0) {
        val simpleDateFormat = SimpleDateFormat("MMMM dd", Locale.getDefault())
        return simpleDateFormat.format(timeStampInMillis)
    }

    val minutes = seconds / 60
    val hours = minutes / 60
    val days = hours / 24

    // Branches are tested in order on truncated units, e.g. 90,000 s is 1,500 minutes, 25 hours
    // and 1 day, giving days_ago with 1; exactly 7 or 14 days become weeks, 8 to 13 stay days, and
    // 15 or more fall through to the date.
    return when {
        minutes < 1 -> getString(R.string.few_seconds_ago)
        hours < 1 -> resources.getQuantityString(R.plurals.minutes_ago, minutes, minutes)
        days < 1 -> resources.getQuantityString(R.plurals.hours_ago, hours, hours)
        days < 7 -> resources.getQuantityString(R.plurals.days_ago, days, days)
        days == 7 -> resources.getQuantityString(R.plurals.weeks_ago, 1, 1)
        days < 14 -> resources.getQuantityString(R.plurals.days_ago, days, days)
        days == 14 -> resources.getQuantityString(R.plurals.weeks_ago, 2, 2)
        else -> {
            val simpleDateFormat = SimpleDateFormat("MMMM dd", Locale.getDefault())
            simpleDateFormat.format(timeStampInMillis)
        }
    }
}

fun Context.getAccessibilityManager() = getSystemService(Context.ACCESSIBILITY_SERVICE)
        as AccessibilityManager

fun Context.convertDpToPixel(dp: Float): Float {
    // Scales by densityDpi over the 160 dpi baseline, so at 480 dpi 16dp becomes 48px.
    return dp * (resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
}

fun Context.convertPixelsToDp(px: Float): Float {
    return px / (resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
}

fun Context?.isNightMode(): Boolean {
    // Masking keeps only the night bits of uiMode; a null context makes the chain null, which
    // never equals UI_MODE_NIGHT_YES, so the result is false.
    return this?.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
}

fun Context.isTablet() = resources?.getBoolean(R.bool.isTablet) ?: false

fun Context.getDeviceWidth() = resources.displayMetrics.widthPixels

// Measures the rendered width of the text at a 16dp text size
fun Context.getTextWidth(text: String): Int {
    val paint = TextPaint()
    val bounds = Rect()
    val textSize = convertDpToPixel(16f)
    paint.textSize = textSize
    paint.getTextBounds(text, 0, text.length, bounds)
    // The result is the advance width from measureText, truncated to Int.
    return paint.measureText(text).toInt()
}

fun String.isEmail() = when {
    isEmpty() -> false
    else -> {
        val atIndex = indexOf('@')
        val dotIndex = lastIndexOf('.')
        atIndex > 0 && dotIndex > 1 && atIndex < dotIndex
    }
}

/**
 * A null context gives black; otherwise the theme's iconColor is used, with the iconPrimary
 * resource as the fallback when it is missing.
 */
fun Context?.getIconColor(): Int = when {
    this == null -> Color.BLACK
    theme == null -> ContextCompat.getColor(this, R.color.iconPrimary)
    else -> {
        val value = TypedValue()
        if (theme.resolveAttribute(R.attr.iconColor, value, true)) {
            value.data
        } else {
            ContextCompat.getColor(this, R.color.iconPrimary)
        }
    }
}

/**
 * Same fallback chain as getIconColor, using the platform textColorPrimary attribute and the
 * textPrimary resource.
 */
fun Context?.getTextPrimaryColor(): Int = when {
    this == null -> Color.BLACK
    theme == null -> ContextCompat.getColor(this, R.color.textPrimary)
    else -> {
        val value = TypedValue()
        if (theme.resolveAttribute(android.R.attr.textColorPrimary, value, true)) {
            value.data
        } else {
            ContextCompat.getColor(this, R.color.textPrimary)
        }
    }
}

fun AppCompatImageView.startVectorAnimation() {
    // Below Lollipop nothing happens; the compat type is matched before the platform type.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        when (drawable) {
            is AnimatedVectorDrawableCompat -> {
                val avd = drawable as AnimatedVectorDrawableCompat
                avd.start()
            }
            is AnimatedVectorDrawable -> {
                val avd = drawable as AnimatedVectorDrawable
                avd.start()
            }
            is AnimatedStateListDrawable -> {
                // Posting defers the image-state change to the current thread's looper, letting
                // the state list transition into state_dynamic.
                Handler().post {
                    val state = intArrayOf(R.attr.state_dynamic)
                    setImageState(state, false)
                }
            }
            else -> Log.e(TAG, "AppCompatImageView does not have an animated vector to start animation.")
        }
    }
}
