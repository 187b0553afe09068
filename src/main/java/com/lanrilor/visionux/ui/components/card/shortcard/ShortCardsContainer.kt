/*
 * Inflates a layout holding a RecyclerView and shows short cards in a grid whose column count
 * comes from a resource. Data set before attachment is kept in data and handed to a fresh adapter
 * on attach. Later calls to setShortCardsData pass it straight to the existing adapter.
 */
package com.lanrilor.visionux.ui.components.card.shortcard

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.annotation.VisibleForTesting
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanrilor.visionux.core.R
import app.card.binding.RetainedMarker

/**
 * The grid layout logic is hidden in here
 *
 */
@RetainedMarker
class ShortCardsContainer : LinearLayout {
    @VisibleForTesting
    var adapter: ShortCardAdapter? = null
    var data: List<ShortCardViewModel> = ArrayList()
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyle: Int
    ) : super(context, attrs, defStyle)

    init {
        inflateLayout()
    }

    private fun inflateLayout(){
        LayoutInflater.from(context).inflate(R.layout.component_short_card_container, this, true)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A new adapter is built on each attach from a copy of data, so updates made while
        // detached appear once the view is attached again.
        adapter = ShortCardAdapter(data.toMutableList())
        val recyclerViewShortCards = findViewById<RecyclerView>(R.id.short_cards)
        val columnCount = context.resources.getInteger(R.integer.shortCardColumnCount)
        recyclerViewShortCards.layoutManager = GridLayoutManager(context, columnCount)
        findViewById<RecyclerView>(R.id.short_cards).adapter = adapter
    }

    fun setShortCardsData(models : List<ShortCardViewModel>){
        data = models
        // Before the first attach, adapter is null, so only data is stored.
        adapter?.replaceData(data)
    }

}
