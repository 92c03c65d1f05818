package com.dorderio.app.jobs

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.dorderio.app.IntroActivity
import com.dorderio.app.activity.main.IntroTour
import com.dorderio.businesscards.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntroTourTest {
    @After fun tearDown() = TestBackend.stop()

    @Test
    fun introShowsItsFirstPageAndMovesOn() {
        // The intro loads the app's config on start: from the backend stand-in.
        TestBackend.start()
        // Started by its manifest entry with a plain intent, as the launcher flow would.
        val app = RuntimeEnvironment.getApplication()
        val intro = Robolectric.buildActivity(IntroActivity::class.java, Intent(app, IntroActivity::class.java))
            .setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val pager = intro.findViewById<ViewPager>(R.id.vp)
        fun shownPage() = intro.supportFragmentManager.fragments.filterIsInstance<IntroTour>()
            .first { it.page == pager.currentItem }

        // The first page is the intro tour's page 1, with its image and description.
        assertEquals(0, pager.currentItem)
        assertTrue(pager.adapter!!.count >= 4)
        assertNotNull(shownPage().view?.findViewById<View>(R.id.tvDescription))

        // "Next" moves on to the second page.
        intro.findViewById<View>(R.id.bNext).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, pager.currentItem)
        assertEquals(1, shownPage().page)
        assertTrue(!intro.isFinishing)
    }
}
