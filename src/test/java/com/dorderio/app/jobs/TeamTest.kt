package com.dorderio.app.jobs

import android.content.Intent
import com.dorderio.app.activity.main.TeamActivity
import com.dorderio.app.fragments.Team
import com.dorderio.businesscards.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TeamTest {
    @After
    fun tearDown() = TestBackend.stop()

    /** Job 34: a signed-in user without the paid plan opens the team screen and is offered the upgrade, not the invite row. */
    @Test
    fun teamScreenOffersTheUpgradeToAnUnpaidUser() {
        TestBackend.start()
        SignedInUser.signUp()
        val app = RuntimeEnvironment.getApplication()
        // As UserProjects' "invite team" command starts it
        val activity = Robolectric.buildActivity(TeamActivity::class.java, Intent(app, TeamActivity::class.java)).setup().get()
        settle()

        val team = activity.supportFragmentManager.findFragmentById(R.id.container)
        assertTrue("shown: $team", team is Team)
        assertEquals(activity.getString(R.string.collaborate_with_team), activity.title)
        // Row 0 is the team header, row 1 the upgrade row (the add-and-search row is for paid plans)
        val adapter = (team as Team).recyclerView.adapter!!
        assertEquals(2, adapter.itemCount)
        assertEquals(Team.VIEW_TYPE_UPGRADE, adapter.getItemViewType(1))
    }
}
