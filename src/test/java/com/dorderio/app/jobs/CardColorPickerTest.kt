package com.dorderio.app.jobs

import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.dorderio.app.activity.AccountSetupActivity
import com.dorderio.app.fragments.editor.PullOutColorPicker
import com.dorderio.app.fragments.tour.BusinessCardIntro
import com.dorderio.app.utilities.recentColors
import com.dorderio.app.viewmodel.qrcode.QrViewModel
import com.dorderio.businesscards.R
import com.google.android.material.card.MaterialCardView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Digital card intro: the user picks the card's colour from the strip of colour circles under the card. */
@RunWith(RobolectricTestRunner::class)
class CardColorPickerTest {
    @After fun tearDown() = TestBackend.stop()

    /** Lets the app's network calls (on the stand-in) and their main-thread answers finish. */
    private fun settle(until: () -> Boolean = { false }) {
        for (i in 0 until 60) { shadowOf(Looper.getMainLooper()).idle(); if (until()) return; Thread.sleep(100) }
    }

    @Test
    fun tappingAColourPaintsTheCard() {
        TestBackend.start()
        TestBackend.signedInUser()
        // Started as MainActivity's "create digital card" command does.
        val app = RuntimeEnvironment.getApplication()
        val setup = Robolectric.buildActivity(AccountSetupActivity::class.java,
            Intent(app, AccountSetupActivity::class.java).putExtra("argDigitalCardFlow", true)
                .putExtra("argReason", "Digital card from test")).setup().get()
        settle()
        val intro = setup.supportFragmentManager.fragments.filterIsInstance<BusinessCardIntro>().single()

        // The intro's child container holds the colour strip, listing the card colours.
        val picker = intro.childFragmentManager.findFragmentById(R.id.childContainer)
        assertTrue("child: $picker", picker is PullOutColorPicker)
        picker as PullOutColorPicker
        val cardColors = app.resources.getIntArray(R.array.card_colors).toList()
        settle { picker.items.isNotEmpty() }
        val listed = picker.items.map { it.color }
        assertTrue("listed: $listed", listed.containsAll(cardColors))

        // Tapping a circle of another colour than the card's paints the card in it.
        val card = intro.requireView().findViewById<MaterialCardView>(R.id.cvTemplate)
        val color = cardColors.first { it != card.cardBackgroundColor.defaultColor }
        val rows = picker.recyclerView
        // The strip is laid out by hand: the host does not measure it inside its collapsing layout.
        settle { rows.layout(0, 0, 100_000, 400); rows.childCount > listed.indexOf(color) }
        rows.getChildAt(listed.indexOf(color)).performClick()
        settle { card.cardBackgroundColor.defaultColor == color }

        assertEquals(color, card.cardBackgroundColor.defaultColor)
        val viewModel = ViewModelProvider(setup)[QrViewModel::class.java]
        assertEquals(color, viewModel.readOnlyState.value.customBackgroundColor)
        assertEquals(color, picker.selectedColor)
        assertEquals(color, recentColors.firstOrNull())
    }
}
