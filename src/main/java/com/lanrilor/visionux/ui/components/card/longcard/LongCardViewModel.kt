/*
 * Holds a long card's binding state: elapsed-time text, an expiry countdown with its strings, and
 * attachment tiles. The init block reads the clock once to set the remaining seconds; buildTiles
 * lazily caches tiles; updateTimerRunning notifies bound views of timer state.
 */
package com.lanrilor.visionux.ui.components.card.longcard

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.databinding.BaseObservable
import androidx.databinding.Bindable
import com.lanrilor.visionux.core.BR
import com.lanrilor.visionux.ui.components.card.tile.TileViewModel
import com.lanrilor.visionux.ui.components.cardactions.CardActionViewModel
import lib.ui.kit.res.R
import app.card.binding.FileIconMapper
import app.card.binding.getElapsedTime

data class LongCardViewModel(
    var context: Context,
    var cardType: String,
    var createdAt: Long,
    var subTitle: String = "",
    var title: String,
    var description: String = "",
    var isCancelable: Boolean = true,
    var keyValues: LinkedHashMap<String, String> = LinkedHashMap(),
    var attachments: List<String> = ArrayList(),
    var links: List<String> = ArrayList(),
    var actionsModel: CardActionViewModel? = null,
    var onCardCloseClicked: () -> Unit = {},
    var onAttachmentClicked: (Int) -> (() -> Unit) = { {} },
    var onLinkClicked: (String) -> (() -> Unit) = { {} },
    var expiresAt: Long = 0L,
    var handleExpiry: Boolean = true,
    var onCardExpired: () -> Unit = {}
) : BaseObservable() {
    private lateinit var tiles: ArrayList<TileViewModel>

    @Bindable
    var timerRunning: Boolean = false
        get() = field

    @Bindable
    @set:VisibleForTesting
    var createdText: String = context.getElapsedTime(createdAt)

    var remainingSeconds: Int = 0
        get() = field

    var expiryDesc: String

    var expiryTitle: String

    init {
        // Seconds left until expiry; 0 when expiry isn't handled
        remainingSeconds =
            if (expiresAt > 0L && handleExpiry) {
                // The 250 ms added before flooring keeps a slightly late reading on the whole
                // second: expiry 10 000 ms ahead, read 100 ms later, gives 10 150, so 10.
                val millis = expiresAt + 250L - System.currentTimeMillis()
                Math.floor(millis.toDouble() / SECOND)
                    .toInt()
                    .let { if (it == 0) -1 else it }
            } else 0
        // Lifetime in whole seconds by integer division: 90 500 ms between creation and expiry
        // shows 90.
        expiryDesc = context.getString(
            R.string.long_card_expiry_desc,
            (expiresAt - createdAt) / SECOND
        )
        expiryTitle = context.getString(R.string.long_card_expiry_title)
    }

    fun buildTiles(): List<TileViewModel> {
        // Built on the first call only; later changes to attachments or the click factory aren't
        // picked up.
        if (!::tiles.isInitialized) {
            tiles = ArrayList()
            attachments.forEachIndexed { index, s ->
                tiles.add(
                    TileViewModel(
                        text = s,
                        icon = FileIconMapper.getIconRes(s),
                        onTileClick = onAttachmentClicked(index)
                    )
                )
            }
        }
        return tiles
    }

    fun updateTimerRunning(running: Boolean) {
        timerRunning = running
        // Bound views refresh from this notification, since assigning timerRunning alone doesn't
        // notify.
        notifyPropertyChanged(BR.timerRunning)
    }

    fun fireCardClose() = onCardCloseClicked()
}
