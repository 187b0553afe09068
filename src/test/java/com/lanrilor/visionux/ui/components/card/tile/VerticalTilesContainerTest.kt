package com.lanrilor.visionux.ui.components.card.tile

import android.app.Activity
import android.os.Looper
import android.view.ContextThemeWrapper
import androidx.recyclerview.widget.RecyclerView
import com.lanrilor.visionux.core.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VerticalTilesContainerTest {

    @Test
    fun tilesArrivingForAnEmptyTitledGridShowUnderTheHeader() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The card kit's views are material components and need a material theme around them.
        val container = VerticalTilesContainer(ContextThemeWrapper(activity, com.google.android.material.R.style.Theme_MaterialComponents_Light))
        container.tilesHeader = "Attachments"
        activity.setContentView(container)
        shadowOf(Looper.getMainLooper()).idle()

        container.setTilesData(mutableListOf(TileViewModel("a.pdf"), TileViewModel("b.pdf")))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(3, container.findViewById<RecyclerView>(R.id.tiles).childCount)
    }
}
