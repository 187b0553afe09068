package com.lanrilor.visionux.ui.components.card.shortcard

import android.app.Activity
import android.view.ContextThemeWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShortCardViewTest {

    @Test
    fun cardShowsItsModelThroughTheBindingAndHandsTapsBack() {
        // The card kit's views are material components and need a material theme around them.
        val activity = ContextThemeWrapper(
            Robolectric.buildActivity(Activity::class.java).setup().get(),
            com.google.android.material.R.style.Theme_MaterialComponents_Light
        )
        var clicked = false
        val model = ShortCardViewModel(
            context = activity,
            createdAt = System.currentTimeMillis(),
            title = "Signed PDF",
            description = "contract.pdf was signed",
            onCardClicked = { clicked = true }
        )
        val card = ShortCardView(activity)
        card.setViewModel(model)

        assertEquals("Signed PDF", card.binding.titleView.text.toString())
        assertEquals("contract.pdf was signed", card.binding.descriptionView.text.toString())
        card.binding.cardView.performClick()
        assertTrue(clicked)
    }
}
