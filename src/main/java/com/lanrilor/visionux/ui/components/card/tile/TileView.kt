/*
 * Standalone tile view: inflates a CardTileBinding, gives its root the tile card background and
 * adds it as the only child, while setViewModel binds a TileViewModel at once.
 */
package com.lanrilor.visionux.ui.components.card.tile

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.lanrilor.visionux.core.R
import app.card.databinding.CardTileBinding

class TileView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    lateinit var binding: CardTileBinding

    init {
        initBinding()
    }

    private fun initBinding() {
        // Inflated without a parent, so the root's layout_ attributes are ignored and addView
        // falls back to default layout params.
        binding = CardTileBinding.inflate(LayoutInflater.from(context))
        binding.root.setBackgroundResource(R.drawable.card_tile_background)
        addView(binding.root)
    }

    fun setViewModel(model: TileViewModel) {
        binding.viewmodel = model
        // Applies the new model now instead of on the next frame.
        binding.executePendingBindings()
    }
}
