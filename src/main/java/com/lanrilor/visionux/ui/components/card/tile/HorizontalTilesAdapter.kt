/*
 * Horizontal variant of TilesAdapter that adds no behaviour of its own.
 */
package com.lanrilor.visionux.ui.components.card.tile

import app.card.binding.RetainedMarker

@RetainedMarker
class HorizontalTilesAdapter(tiles: MutableList<TileViewModel>): TilesAdapter(tiles)
