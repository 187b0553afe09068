/*
 * Holds the header text, adapter and tile list shared by the horizontal and vertical containers,
 * and hands each new list to the adapter once one exists.
 */
package com.lanrilor.visionux.ui.components.card.tile

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.annotation.VisibleForTesting

open class BaseTilesContainer @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    var tilesHeader: String = ""
    var adapter: TilesAdapter? = null
    @VisibleForTesting
    var data: MutableList<TileViewModel> = mutableListOf()

    /**
     * With no adapter yet, only the list is stored, and the subclasses build their adapter from it
     * on attach.
     */
    fun setTilesData(data: MutableList<TileViewModel>) {
        this.data = data
        adapter?.updateData(data)
    }
}
