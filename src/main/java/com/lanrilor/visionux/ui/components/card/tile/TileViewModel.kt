/*
 * Holds one tile's text, icon sources and click callbacks, and it is also the element type the
 * tile adapters and TileDiffCallback compare.
 */
package com.lanrilor.visionux.ui.components.card.tile

import androidx.annotation.DrawableRes
import androidx.lifecycle.ViewModel

data class TileViewModel(
    var text: String,
    @DrawableRes var icon: Int = 0,
    var iconUrl: String = "",
    @DrawableRes var metaIcon: Int = 0,
    var onTileClick: () -> Unit = {},
    var onMoreClick: (() -> Unit)? = null
) : ViewModel() {
    fun performTileClick() = this.onTileClick()
    fun performMoreClick() {
        // When no more-click callback is set, the call does nothing.
        this.onMoreClick?.let { it() }
    }

    // The click callbacks are left out of the comparison.
    override fun equals(other: Any?): Boolean {
        if (other !is TileViewModel) return false
        return text == other.text && icon == other.icon && iconUrl == other.iconUrl && metaIcon == other.metaIcon
    }
}
