package com.dorderio.app.jobs

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.dorderio.app.Dorderio
import com.dorderio.app.fragments.fetchCompanies
import com.dorderio.app.utilities.setActiveCompanyId
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import stubs.server.BackendServer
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.dorderio.app.activity.UpgradeActivity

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

    /** Job 34: the unpaid admin of an active workspace taps Upgrade on the team screen and gets the upgrade, not "ask the admin". */
    @Test
    fun anUnpaidWorkspaceAdminsUpgradeOpensTheUpgrade() {
        TestBackend.start()
        startAppServices()
        SignedInUser.signUp(email = "jobs-team-admin@example.com")
        runBlocking { Dorderio.configRepository().fetchConfig(false) } // the config the app's start fetches
        // The user's own workspace (no upselling among its features), active, with its administrator's membership.
        val workspace = JSONObject(SignedInUser.call("POST", "brand/companies", JSONObject().put("name", "Eli's Shop"))).getLong("id")
        val app = RuntimeEnvironment.getApplication()
        runBlocking { Dorderio.repository.fetchCompanies(); Dorderio.userRepository.fetchUserDetails(workspace); app.setActiveCompanyId(workspace) }
        val activity = Robolectric.buildActivity(TeamActivity::class.java, Intent(app, TeamActivity::class.java)).setup().get()
        settle()

        val team = activity.supportFragmentManager.findFragmentById(R.id.container) as Team
        team.recyclerView.run { measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2_000, View.MeasureSpec.EXACTLY)); layout(0, 0, 1080, 2_000) }
        assertEquals(Team.VIEW_TYPE_UPGRADE, team.recyclerView.adapter!!.getItemViewType(1))
        team.recyclerView.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.bUpgrade).performClick()
        settle()
        assertEquals(null, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing })
        assertEquals(UpgradeActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
    }

    /** Job 34: the admin of a Pro Plus workspace invites a teammate by e-mail; a wrong address is refused by the screen. */
    @Test
    fun aProPlusAdminInvitesATeammateByEmail() {
        TestBackend.start()
        startAppServices()
        SignedInUser.signUp(email = "jobs-team@example.com")
        runBlocking { Dorderio.configRepository().fetchConfig(false) } // the config the app's start fetches
        // Test setup: the e-mail validated with the code the server mails; the user buys the Pro Plus plan (yearly) on the
        // upgrade screen.
        SignedInUser.call("POST", "api/email/send-validation-code", JSONObject().put("email", "jobs-team@example.com"))
        SignedInUser.call("POST", "api/email/validate", JSONObject().put("email", "jobs-team@example.com")
            .put("code", BackendServer.mailsTo("jobs-team@example.com").last()))
        runBlocking { Dorderio.userRepository.fetchUserDetails() }
        TestPlayStore.buyYearlyPlan()
        // The user's workspace on the Pro Plus plan (set on the stand-in), active, with its administrator's membership.
        val workspace = JSONObject(SignedInUser.call("POST", "brand/companies", JSONObject().put("name", "Dana's Studio")
            .put("subscription_plan", "pro"))).getLong("id")
        val app = RuntimeEnvironment.getApplication()
        runBlocking { Dorderio.repository.fetchCompanies(); Dorderio.userRepository.fetchUserDetails(workspace); app.setActiveCompanyId(workspace) }
        val activity = Robolectric.buildActivity(TeamActivity::class.java, Intent(app, TeamActivity::class.java)).setup().get()
        settle()

        // Row 1 is the invite row: a wrong address is answered by the screen's own check.
        val team = activity.supportFragmentManager.findFragmentById(R.id.container) as Team
        fun inviteRow(team: Team): View {
            team.recyclerView.run { measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2_000, View.MeasureSpec.EXACTLY)); layout(0, 0, 1080, 2_000) }
            assertEquals(Team.VIEW_TYPE_ADD_AND_SEARCH, team.recyclerView.adapter!!.getItemViewType(1))
            return team.recyclerView.findViewHolderForAdapterPosition(1)!!.itemView
        }
        fun listed(team: Team) = (0 until team.recyclerView.childCount).mapNotNull { team.recyclerView.getChildAt(it).findViewById<TextView>(R.id.tvEmail)?.text?.toString() }.sorted()
        fun invite(team: Team, addresses: String) {
            val row = inviteRow(team)
            assertTrue("the invite field and Invite are shown", row.findViewById<View>(R.id.tilEmails).isShown && row.findViewById<View>(R.id.bInvite).isShown)
            row.findViewById<TextView>(R.id.etEmails).text = addresses
            row.findViewById<View>(R.id.bInvite).performClick()
            settle()
            inviteRow(team)
        }
        val row = inviteRow(team)
        val emails = row.findViewById<TextView>(R.id.etEmails)
        emails.text = "bo.example.com"
        row.findViewById<View>(R.id.bInvite).performClick()
        assertEquals(activity.getString(R.string.please_enter_valid_emails_separated_by_comma),
            row.findViewById<TextInputLayout>(R.id.tilEmails).error?.toString())

        // The button says what it does; two good addresses are invited on the server, which mails the teammates, and
        // the list shows them at once (the admin is not among them).
        assertEquals("Invite", row.findViewById<TextView>(R.id.bInvite).text.toString())
        emails.text = "bo@example.com, cy@example.com"
        row.findViewById<View>(R.id.bInvite).performClick()
        settle()
        assertEquals(1, BackendServer.mailsTo("bo@example.com").size)
        inviteRow(team)
        assertEquals(listOf("bo@example.com", "cy@example.com"), listed(team))

        // The admin invites again, and again once Team is opened anew: the invite field stays, and each is invited.
        invite(team, "di@example.com")
        assertEquals(listOf("bo@example.com", "cy@example.com", "di@example.com"), listed(team))
        activity.finish()
        val again = Robolectric.buildActivity(TeamActivity::class.java, Intent(app, TeamActivity::class.java)).setup().get()
        settle()
        val reopened = again.supportFragmentManager.findFragmentById(R.id.container) as Team
        invite(reopened, "ed@example.com")
        assertEquals(1, BackendServer.mailsTo("ed@example.com").size)
        assertEquals(listOf("bo@example.com", "cy@example.com", "di@example.com", "ed@example.com"), listed(reopened))
    }
}
