/*
 * Checks that a circular TextDrawable sizes itself from its radius and margin and reports a change
 * when pressing recolors its text.
 */
package com.dorderio.app.widget

import android.content.res.ColorStateList
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextDrawableTest {
    @Test
    fun circleMeasuresByRadiusAndRecolorsTextPerState() {
        val pressed = intArrayOf(android.R.attr.state_pressed)
        val colors = ColorStateList(arrayOf(pressed, intArrayOf()), intArrayOf(Color.RED, Color.BLACK))
        val drawable = TextDrawable("AB", colors, 12f, ColorStateList.valueOf(Color.BLUE), radius = 10f, margin = 4f)

        // A radius of 10 gives the 20 px height; the expected width of 24 adds the 4 px margin.
        assertEquals(24, drawable.intrinsicWidth)
        assertEquals(20, drawable.intrinsicHeight)
        // Pressing turns the text from black to red, so a change is reported.
        assertTrue(drawable.setState(pressed))
        // An equal state is not a change, so Drawable.setState returns false.
        assertFalse(drawable.setState(pressed))
    }
}
