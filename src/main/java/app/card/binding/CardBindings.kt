/*
 * Data binding adapters that fill card views from bound values: key/value rows built into a
 * LinearLayout, a grid of link tiles, images from a resource or a URL loaded by Picasso, a start
 * drawable, and card action buttons shown or hidden by the action count. Each adapter is called by
 * generated binding code whenever its attributes change, so each one resets the state it owns
 * (rows, decorations, visibility) rather than assuming a fresh view. The adapters share no state
 * with one another.
 */
@file:JvmName("CardBindings")

package app.card.binding

import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.databinding.BindingAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.card.ui.R
import com.lanrilor.visionux.ui.components.Button
import com.lanrilor.visionux.ui.components.card.longcard.LinksTileAdapter
import com.lanrilor.visionux.ui.components.card.longcard.LongCardViewModel
import com.lanrilor.visionux.ui.components.cardactions.CardActionModel
import com.lanrilor.visionux.ui.components.cardactions.CardActionType
import com.squareup.picasso.Picasso
import kotlin.math.max

@BindingAdapter(value = ["bind:keyValues"])
fun bindKeyValues(parent: LinearLayout, keyValues: LinkedHashMap<String, String>) {
    // The parent is cleared first so a rebind replaces the rows instead of adding to them.
    parent.removeAllViews()
    // Rows follow the map's insertion order, which LinkedHashMap keeps. The item is inflated with
    // a null root, so the LinearLayout's default layout params apply when it is added.
    for (kv in keyValues.entries) {
        val kvItem: View =
            LayoutInflater.from(parent.context).inflate(R.layout.card_kv_item, null, false)

        val key = kvItem.findViewById<TextView>(R.id.card_kv_key)
        // The R.string.key format receives the raw key, so any separator or punctuation comes from
        // that string resource.
        key.text = parent.context.getString(R.string.key, kv.key)
        val value = kvItem.findViewById<TextView>(R.id.card_kv_value)
        value.text = kv.value
        parent.addView(kvItem)
    }
}

/**
 * The XML attribute is maxRows but the parameter is maxLines. Both attributes must be set for this
 * adapter to be chosen.
 */
@BindingAdapter(value = ["keyValues", "maxRows"], requireAll = true)
fun bindCompactKeyValues(
    parent: LinearLayout,
    keyValues: LinkedHashMap<String, String>,
    maxLines: Int
) {
    parent.removeAllViews()
    // A zero or negative limit leaves the layout empty.
    if (maxLines <= 0)
        return

    // For example, maxRows = 3 with five entries adds the first three rows and then stops. If the
    // map has fewer entries than the limit, every entry is shown.
    var rowsLimiter = 0
    for (kv in keyValues.entries) {
        val kvItem: View =
            LayoutInflater.from(parent.context).inflate(R.layout.compact_card_kv_item, null, false)

        val key = kvItem.findViewById<TextView>(R.id.card_kv_key)
        key.text = parent.context.getString(R.string.key, kv.key)
        val value = kvItem.findViewById<TextView>(R.id.card_kv_value)
        value.text = kv.value
        parent.addView(kvItem)
        rowsLimiter++
        if (rowsLimiter == maxLines)
            break
    }
}

@BindingAdapter(value = ["links", "model"], requireAll = true)
fun bindLinks(parent: RecyclerView, linkData: List<String>, model: LongCardViewModel) {
    // The grid has two columns when isTablet() is true and one otherwise. A new layout manager is
    // set on every bind.
    parent.layoutManager =
        GridLayoutManager(parent.context, if (parent.context.isTablet()) 2 else 1)
    // Any spacing decoration from an earlier bind is removed before one is added.
    for (i in parent.itemDecorationCount - 1 downTo 0) {
        if (parent.getItemDecorationAt(i) is SpaceItemDecoration)
            parent.removeItemDecorationAt(i)
    }
    parent.addItemDecoration(SpaceItemDecoration(parent.context, R.dimen.tiny_margin))
    parent.adapter = LinksTileAdapter(linkData, model.onLinkClicked)
}

/**
 * This overload and the next share the srcCompat attribute; data binding picks one by the type of
 * the bound expression, either an Int resource id or a Drawable.
 */
@BindingAdapter(value = ["srcCompat"])
@JvmName("bindImageResource")
fun AppCompatImageView.bindImage(resId: Int) {
    setImageResource(resId)
}

@BindingAdapter(value = ["srcCompat"])
@JvmName("setImageDrawable")
fun AppCompatImageView.bindImage(drawable: Drawable) {
    setImageDrawable(drawable)
}

@BindingAdapter(value = ["drawableStartCompat"])
@JvmName("bindDrawableStart")
fun AppCompatTextView.setDrawableStartCompat(@DrawableRes resId: Int) {
    // Passing 0 for the other three slots clears any top, end or bottom drawable set earlier.
    setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0)
}

@BindingAdapter(value = ["srcCompat", "bind:imageUrl"], requireAll = true)
@JvmName("bindImageUrl")
fun AppCompatImageView.setImageUrl(imageResId: Int, imageUrl: String?) {
    // The image is anchored to the leading edge: left in LTR layouts and right in RTL ones.
    val config: Configuration = this.resources.configuration
    if (config.layoutDirection == View.LAYOUT_DIRECTION_LTR) {
        scaleType = ImageView.ScaleType.FIT_START
    } else {
        scaleType = ImageView.ScaleType.FIT_END
    }
    // A null or empty URL never reaches Picasso. The bound resource id is used unless it equals
    // ID_NULL, in which case the placeholder is shown.
    if (imageUrl.isNullOrEmpty()) {
        if (imageResId != ResourcesCompat.ID_NULL) {
            setImageResource(imageResId)
        } else {
            setImageResource(R.drawable.ic_image_placeholder)
        }
    } else {
        // The placeholder is displayed until the load finishes; the !! throws if the drawable
        // resource cannot be resolved.
        Picasso.get().load(imageUrl)
            .placeholder(
                AppCompatResources.getDrawable(
                    context,
                    R.drawable.ic_image_placeholder
                )!!
            )
            .into(this)
    }
}

/**
 * actionNumber.ordinal is used as an index into actionList, so the enum's order must match the
 * list's order of actions.
 */
@BindingAdapter("bind:actionNumber", "bind:visibility")
fun bindActionVisibility(
    button: Button,
    actionNumber: CardActionType,
    actionList: List<CardActionModel>?
) {
    // A null list hides every action button, including the BottomSheet one.
    if (actionList == null)
        button.visibility = View.GONE
    else {
        Log.d(
            "Vision/longCard/Actions",
            "Button id is ${button.id}, actionNumber is $actionNumber, actionList is ${actionList.size}"
        )
        // When there are more than 2 actions only the BottomSheet button is shown
        if (actionList.size > 2) {
            if (actionNumber != CardActionType.BOTTOM_SHEET)
                button.visibility = View.GONE
            else
                button.visibility = View.VISIBLE
        }
        // Otherwise a button is shown only when its action exists
        else {
            if (actionList.getOrNull(actionNumber.ordinal) != null) {
                button.visibility = View.VISIBLE
            } else {
                button.visibility = View.GONE
            }
        }
        // Visibility manipulation if there are exactly 2 card actions
        if (actionList.size == 2) {
            // If either action's label is wider than half of the device width,
            // show only the BottomSheet button, otherwise hide the BottomSheet button
            val primaryActionWidth =
                actionList.getOrNull(CardActionType.PRIMARY_ACTION.ordinal)?.label?.let {
                    button.context.getTextWidth(it)
                }
            val secondaryActionWidth =
                actionList.getOrNull(CardActionType.SECONDARY_ACTION.ordinal)?.label?.let {
                    button.context.getTextWidth(it)
                }
            if (primaryActionWidth != null && secondaryActionWidth != null) {
                if (max(primaryActionWidth, secondaryActionWidth) > button.context.getDeviceWidth() / 2) {
                    if (actionNumber != CardActionType.BOTTOM_SHEET)
                        button.visibility = View.GONE
                    else
                        button.visibility = View.VISIBLE
                } else {
                    if (actionNumber != CardActionType.BOTTOM_SHEET)
                        button.visibility = View.VISIBLE
                    else
                        button.visibility = View.GONE
                }
            }
        }
    }
}
