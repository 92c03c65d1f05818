package com.dorderio.app.jobs

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.activity.DesktopFeaturesActivity
import com.dorderio.app.fragments.DesktopFeatures
import com.dorderio.businesscards.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DesktopFeaturesTest {
    @Test
    fun desktopFeaturesScreenShowsAndGotItCloses() {
        // Started the way the Team screen does for "Add seats".
        val intent = Intent(RuntimeEnvironment.getApplication(), DesktopFeaturesActivity::class.java)
            .putExtra("argReason", "Add seats")
        val activity = Robolectric.buildActivity(DesktopFeaturesActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        // The desktop features screen is the one shown, with its domain button and "got it" button.
        val fragments = (activity as FragmentActivity).supportFragmentManager.fragments
        assertTrue(fragments.any { it is DesktopFeatures && it.isVisible })
        assertTrue(activity.findViewById<View>(R.id.bDomain).isShown)

        // "Got it" closes the screen.
        activity.findViewById<View>(R.id.bGotIt).performClick()
        assertTrue(activity.isFinishing)
    }
}
