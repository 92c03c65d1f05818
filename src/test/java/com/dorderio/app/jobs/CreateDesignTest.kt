package com.dorderio.app.jobs

import android.content.Intent
import androidx.work.Configuration
import androidx.work.WorkManager
import com.dorderio.app.activity.main.FormatSelectionActivity
import com.dorderio.app.fragments.create.CustomFormatDialog
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 8: the custom size of the format list creates a blank design of that size on the server. */
@RunWith(RobolectricTestRunner::class)
class CreateDesignTest {

    @Before
    fun setUp() {
        runCatching { WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build()) }
        TestBackend.start()
        TestBackend.serveStaticHost()
    }

    @After
    fun tearDown() {
        TestBackend.stop()
    }

    @Test
    fun aCustomSizeCreatesADesignOnTheServer() {
        SignedInUser.signUp(email = "g8-create@example.com")
        val app = RuntimeEnvironment.getApplication()

        // "Create from a social size" in the projects list opens the format list with pixel units.
        val intent = Intent(app, FormatSelectionActivity::class.java).putExtra("UNITS", arrayOf("px"))
        val activity = Robolectric.buildActivity(FormatSelectionActivity::class.java, intent).setup().get()
        settle(30)

        // The first entry is the custom size: it opens the size dialog.
        activity.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        settle()
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<CustomFormatDialog>().single()
        dialog.widthField!!.setText("1200")
        dialog.heightField!!.setText("628")
        dialog.createButton!!.performClick()
        settle(30)

        // The size dialog has closed, and the server now holds the user's new blank design of that size.
        assertTrue(activity.supportFragmentManager.fragments.none { it is CustomFormatDialog })
        val designs = JSONArray(SignedInUser.call("GET", "brand/companies/0/designs"))
        assertEquals(1, designs.length())
        val format = designs.getJSONObject(0).getJSONObject("format_details")
        assertEquals(listOf(1200.0, 628.0, "px"), listOf(format.getDouble("width"), format.getDouble("height"), format.getString("unit")))
    }

    @Test
    fun thePrintSizesListOffersThePrintableFormats() {
        SignedInUser.signUp(email = "g8-print@example.com")
        val app = RuntimeEnvironment.getApplication()

        // "+" → print sizes in My projects opens the format list with the print units: it offers the printable formats.
        val intent = Intent(app, FormatSelectionActivity::class.java).putExtra("UNITS", arrayOf("cm", "mm", "in"))
        val activity = Robolectric.buildActivity(FormatSelectionActivity::class.java, intent).setup().get()
        settle(30)
        val formats = activity.items.filterIsInstance<com.dorderio.app.model.LayoutFormat>().map { it.name }
        assertEquals(listOf("Custom format", "Business Card", "Flyer", "Poster"), formats)
    }
}
