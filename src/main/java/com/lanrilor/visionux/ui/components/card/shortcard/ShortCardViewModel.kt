package com.lanrilor.visionux.ui.components.card.shortcard

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.databinding.BaseObservable
import androidx.databinding.Bindable
import app.ui.kit.res.R
import app.card.binding.getElapsedTime
import com.lanrilor.visionux.core.BR
import com.lanrilor.visionux.ui.components.cardactions.CardActionViewModel

/**
 * Data class of short card, provide default action when click / close
 *
 * @property context the current context
 * @property icon the icon resource id to be show
 * @property iconUrl icon url
 * @property subTitle sub title text
 * @property title title of this card
 * @property description description text
 * @property isCancelable if user can cancel this card
 * @property attachmentsCount attachment count
 * @property actionsModel the action view model of this card.
 * @property onCardCloseClicked a callback to invoke when close button click
 * @property onCardClicked a callback to invoke when on item click
 * @constructor Create the short card view model
 */
data class ShortCardViewModel(
    var context: Context,
    var createdAt: Long,
    @DrawableRes var icon: Int = R.drawable.card_notification_alert,
    var iconUrl: String = "",
    var subTitle: String = "",
    var title: String,
    var description: String = "",
    var isCancelable: Boolean = true,
    var keyValues: LinkedHashMap<String, String> = linkedMapOf(),
    var attachmentsCount: Int = 0,
    var actionsModel: CardActionViewModel? = null,
    var onCardCloseClicked: () -> Unit = {},
    var onCardClicked: () -> Unit = {},
    @Bindable var label: String = context.getString(R.string.expired),
    @Bindable var labelType: Int = -1,
    @Bindable @DrawableRes var labelIcon: Int= R.drawable.ic_security_spam_small,
): BaseObservable() {
    // Computed once from createdAt when the model is built, so the text goes stale over time and
    // changing createdAt later does not refresh it.
    @Bindable
    var relativeTime: String = context.getElapsedTime(createdAt)

    // Forwards to the stored callback, which defaults to a no-op.
    fun performCardClick() {
        onCardClicked.invoke()
    }

    // Forwards to the close callback; isCancelable is not checked here.
    fun performCardClose() {
        onCardCloseClicked.invoke()
    }

    // Label fields are constructor vars with no custom setters, so assigning them alone never
    // reaches bound views; each change needs its own notifyPropertyChanged with the matching BR
    // id.
    fun updateLabel(type: Int, text: String, @DrawableRes icon: Int) {
        this.label = text
        this.labelType = type
        this.labelIcon = icon
        notifyPropertyChanged(BR.label)
        notifyPropertyChanged(BR.labelType)
        notifyPropertyChanged(BR.labelIcon)
    }
}
