package com.dorderio.app.jobs

import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.activity.OpenSourceLicensesActivity
import com.dorderio.businesscards.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 36: the open source licences screen lists the libraries the app uses. */
@RunWith(RobolectricTestRunner::class)
class LicensesTest {
    @Test
    fun theLicencesScreenListsTheLibraries() {
        // Settings' "Open source licences" starts the screen without extras.
        val activity = Robolectric.buildActivity(OpenSourceLicensesActivity::class.java).setup().get()
        settle(30)

        // The library list (read from res/raw/aboutlibraries.json) is shown, with AboutLibraries itself among it.
        val list = activity.findViewById<RecyclerView>(R.id.cardListView)
        assertTrue((list.adapter?.itemCount ?: 0) > 1)
        assertTrue(activity.visibleTexts().any { it.contains("AboutLibraries") })
    }
}
