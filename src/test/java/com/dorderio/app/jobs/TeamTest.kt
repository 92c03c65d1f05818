package com.dorderio.app.jobs

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorderio.app.Dorderio
import com.dorderio.app.DrawerItem
import com.dorderio.app.fragments.fetchCompanies
import com.dorderio.app.utilities.setActiveCompanyId
import com.dorderio.app.utilities.getActiveCompanyId
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import stubs.server.BackendServer
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.activity.main.TeamActivity
import com.dorderio.app.fragments.Team
import com.dorderio.businesscards.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import com.dorderio.app.activity.UpgradeActivity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.dorderio.app.activity.AccountSetupActivity
import com.dorderio.app.activity.AppReopenActivity
import com.dorderio.app.activity.BusinessOnboardingProgressActivity
import com.dorderio.app.activity.TemplateAutomationActivity
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.activity.main.ColorPickerActivity
import com.dorderio.app.fragments.tour.BusinessOnboardingSetupIndustry
import com.dorderio.app.fragments.tour.BusinessOnboardingEmployees
import com.dorderio.app.model.BusinessEmployees
import com.dorderio.app.network.ws.PendingDesignWsPinger
import com.dorderio.app.network.ws.SocketBuilder
import com.dorderio.app.widget.progressFab.ProgressFab
import android.Manifest
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.provider.MediaStore
import com.dorderio.app.AppConfig
import com.dorderio.app.fragments.editor.DevicePhotoPicker
import java.io.File
import java.net.URL
import android.graphics.BitmapFactory
import org.json.JSONArray
import android.content.Intent
import com.dorderio.app.utilities.parseProject
import com.dorderio.app.widget.UserOptions
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class TeamTest {
    @After
    fun tearDown() = TestBackend.stop()

    /** The user picks Team in the main screen's drawer: the Team screen it starts, and its list. */
    private fun openTeam(main: MainActivity): Pair<TeamActivity, Team> {
        shadowOf(main).clearNextStartedActivities() // what the main screen's start opened is left aside
        assertTrue("Team is in the drawer", main.navigationView.menu.findItem(DrawerItem.TEAM.itemId).isVisible)
        main.pickInDrawer(DrawerItem.TEAM)
        idle()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(TeamActivity::class.java.name, started?.component?.className)
        val activity = Robolectric.buildActivity(TeamActivity::class.java, started).setup().get()
        settle()
        return activity to activity.supportFragmentManager.findFragmentById(R.id.container) as Team
    }

    /** The drawer header's workspace name, which reads [workspace], tapped inside the window (the drawer scrolled up to it): the list of workspaces it shows. */
    private fun MainActivity.workspacesFromTheHeader(workspace: String): android.widget.ListView {
        val drawer = navigationView.getChildAt(0) as androidx.recyclerview.widget.RecyclerView // left scrolled down to Team or Settings: scrolled up
        while (drawer.canScrollVertically(-1)) { drawer.scrollBy(0, -drawer.height / 2); idle() }
        val name = navigationView.getHeaderView(0).findViewById<TextView>(R.id.bCompany)
        assertEquals(workspace, name.text.toString())
        assertTrue("the workspace name is out of reach", canReach(name))
        name.performClick()
        idle()
        return (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
    }

    /** The user taps the workspace [name] in the header's list, inside the window. */
    private fun android.widget.ListView.pick(name: String) {
        val row = (0 until childCount).map { getChildAt(it) as TextView }.single { it.text.toString() == name }
        val at = IntArray(2).also { row.getLocationInWindow(it) }
        assertTrue("the row is out of reach", row.isShown && at[1] >= 0 && at[1] + row.height <= row.rootView.height && row.rootView.height <= 470)
        performItemClick(row, getPositionForView(row), adapter.getItemId(getPositionForView(row)))
        settle()
    }

    /** The user starts the app into the main screen and closes what's new, which greets them at its start. */
    private fun openMainScreen(intent: android.content.Intent? = null): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()
        fun close(view: View): View? = if (view is TextView && view.isShown && view.text.toString() == main.getString(R.string.close)) view
            else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { close(group.getChildAt(it)) } }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { sheet -> close(sheet.window!!.decorView)?.performClick() }
        idle()
        return main
    }

    /** Whether two colours differ by no more than a photo's compression does. */
    private fun near(a: Int, b: Int) = listOf(16, 8, 0).all { Math.abs((a shr it and 255) - (b shr it and 255)) < 8 }

    /** Lays out the frames the app draws after a change (no time passes on the stand-in's side). */
    private fun frames() = ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)

    /** The view [id] of the list's row at [position] as the app lays it out: the list scrolled to it, as the user scrolls, and the view inside the window. */
    private fun Team.shown(position: Int, id: Int): View {
        recyclerView.scrollToPosition(position)
        frames()
        val view = recyclerView.findViewHolderForAdapterPosition(position)?.itemView?.findViewById<View>(id)
        assertTrue("row $position's ${resources.getResourceEntryName(id)} is not on screen (list ${recyclerView.width}x${recyclerView.height})",
            view != null && requireActivity().canReach(view))
        return view!!
    }

    /** The addresses the list's rows show, each seen as the user scrolls down the list. */
    private fun Team.listed() = (2 until recyclerView.adapter!!.itemCount).map { (shown(it, R.id.tvEmail) as TextView).text.toString() }.sorted()

    /** The texts shown in the list's row for [email], seen as the user scrolls to it. */
    private fun Team.row(email: String): List<String> {
        val position = (2 until recyclerView.adapter!!.itemCount).single { (shown(it, R.id.tvEmail) as TextView).text.toString() == email }
        shown(position, R.id.tvEmail)
        fun texts(v: View): List<String> = if (v is TextView) listOf(v.text.toString()).filter { v.isShown }
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }.orEmpty()
        return texts(recyclerView.findViewHolderForAdapterPosition(position)!!.itemView)
    }

    /** Job 34: a signed-in user without the paid plan opens the team screen and is offered the upgrade, not the invite row. */
    @Test
    fun teamScreenOffersTheUpgradeToAnUnpaidUser() {
        TestBackend.start()
        startAppServices()
        SignedInUser.signUp()
        val (activity, team) = openTeam(openMainScreen())

        assertEquals(activity.getString(R.string.collaborate_with_team), activity.title)
        // Row 0 is the team header, row 1 the upgrade row (the add-and-search row is for paid plans)
        val adapter = team.recyclerView.adapter!!
        assertEquals(2, adapter.itemCount)
        assertEquals(Team.VIEW_TYPE_UPGRADE, adapter.getItemViewType(1))
        assertEquals(activity.getString(R.string.upgrade), (team.shown(1, R.id.bUpgrade) as TextView).text.toString())
    }

    /** Test setup: a user signed up as [email], with the config the app's start fetches, made the workspace [name], the active one. */
    private fun adminOfANewWorkspace(email: String, name: String) {
        TestBackend.start()
        startAppServices()
        SignedInUser.signUp(email = email)
        runBlocking { Dorderio.configRepository().fetchConfig(false) } // the config the app's start fetches
        val workspace = JSONObject(SignedInUser.call("POST", "brand/companies", JSONObject().put("name", name))).getLong("id")
        runBlocking { Dorderio.repository.fetchCompanies(); Dorderio.userRepository.fetchUserDetails(workspace); RuntimeEnvironment.getApplication().setActiveCompanyId(workspace) }
    }

    /** Job 34: the unpaid admin of an active workspace taps Upgrade on the team screen and gets the upgrade, not "ask the admin". */
    @Test
    fun anUnpaidWorkspaceAdminsUpgradeOpensTheUpgrade() {
        // The user's own workspace (no upselling among its features), active, with its administrator's membership.
        adminOfANewWorkspace("jobs-team-admin@example.com", "Eli's Shop")
        val (activity, team) = openTeam(openMainScreen())

        assertEquals(Team.VIEW_TYPE_UPGRADE, team.recyclerView.adapter!!.getItemViewType(1))
        val upgrade = team.shown(1, R.id.bUpgrade)
        shadowOf(activity).clearNextStartedActivities()
        upgrade.performClick()
        settle()
        assertEquals(null, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing })
        assertEquals(UpgradeActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
    }

    /** Job 34: the admin of one workspace switches, from the drawer header's workspace name, to one she is only a member of: Team's Upgrade is no longer hers. */
    @Test
    fun afterASwitchToAWorkspaceWhereTheUserIsAMemberTeamOffersNoUpgrade() {
        TestBackend.start()
        // Test setup: Omar's workspace Olive Grove Events, which Noor joins on his invitation; her own Cedar & Sage Print,
        // which she administers, is the active one.
        TestBackend.signedInUser(email = "omar@example.com", name = "Omar Haddad")
        val olive = TestBackend.call("POST", "brand/companies", JSONObject().put("name", "Olive Grove Events")).getLong("id")
        val invitation = TestBackend.call("POST", "brand/companies/$olive/memberships", JSONObject().put("email", "noor@example.com"))
            .getJSONArray("data").getJSONObject(0).getLong("id")
        SignedInUser.signUp(email = "noor@example.com", firstName = "Noor")
        SignedInUser.call("PUT", "brand/companies/$olive/memberships/$invitation", JSONObject().put("status", 1))
        val cedar = JSONObject(SignedInUser.call("POST", "brand/companies", JSONObject().put("name", "Cedar & Sage Print"))).getLong("id")
        runBlocking { Dorderio.configRepository().fetchConfig(false) } // the config the app's start fetches
        val app = RuntimeEnvironment.getApplication()
        runBlocking { Dorderio.repository.fetchCompanies(); Dorderio.userRepository.fetchUserDetails(cedar); app.setActiveCompanyId(cedar) }
        startAppServices()
        val main = openMainScreen()

        // The drawer header's workspace name, tapped inside the window, lists her workspaces; she picks Olive Grove Events.
        main.openDrawerByHamburger()
        main.workspacesFromTheHeader("Cedar & Sage Print").pick("Olive Grove Events")

        // The main screen, started again, is in Olive Grove Events; Team, opened from its drawer, offers her no upgrade of
        // her own: its Upgrade asks the admin instead.
        val again = openMainScreen()
        assertEquals("Olive Grove Events", again.navigationView.getHeaderView(0).findViewById<TextView>(R.id.bCompany).text.toString())
        val (activity, team) = openTeam(again)
        val upgrade = team.shown(1, R.id.bUpgrade)
        shadowOf(activity).clearNextStartedActivities()
        upgrade.performClick()
        settle()
        assertEquals(null, shadowOf(activity).nextStartedActivity?.component?.className)
        val alert = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(alert.isShowing)
        assertEquals(activity.getString(R.string.pro_plus_only), alert.findViewById<TextView>(android.R.id.message)?.text.toString())
        // Omar pays for no plan: her Settings there do not show Pro Plus as the plan.
        val settings = again.openSettings()
        val plan = settings.rowInReach(settings.getString(R.string.plan))?.findViewById<TextView>(android.R.id.summary)?.text?.toString()
        assertTrue("plan: $plan", plan != null && plan != settings.getString(R.string.pro_plus))
    }

    /** Job 34: the admin of a Pro Plus workspace invites a teammate by e-mail; a wrong address is refused by the screen; one who accepts is shown as a member. */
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
        val main = openMainScreen()
        val (activity, team) = openTeam(main)

        // Row 1 is the invite row: a wrong address is answered by the screen's own check.
        fun invite(team: Team, addresses: String) {
            assertEquals(Team.VIEW_TYPE_ADD_AND_SEARCH, team.recyclerView.adapter!!.getItemViewType(1))
            (team.shown(1, R.id.etEmails) as TextView).text = addresses
            team.shown(1, R.id.bInvite).performClick()
            settle()
        }
        invite(team, "bo.example.com")
        assertEquals(activity.getString(R.string.please_enter_valid_emails_separated_by_comma),
            (team.shown(1, R.id.tilEmails) as TextInputLayout).error?.toString())

        // The button says what it does; two good addresses are invited on the server, which mails the teammates, and
        // the list shows them at once (the admin is not among them).
        assertEquals("Invite", (team.shown(1, R.id.bInvite) as TextView).text.toString())
        invite(team, "bo@example.com, cy@example.com")
        assertEquals(1, BackendServer.mailsTo("bo@example.com").size)
        assertEquals(listOf("bo@example.com", "cy@example.com"), team.listed())

        // The admin invites again, and again once Team is opened anew from the drawer: the invite field and Invite stay
        // on screen, and each is invited.
        invite(team, "di@example.com")
        assertEquals(listOf("bo@example.com", "cy@example.com", "di@example.com"), team.listed())
        // Bo accepts the invitation on the web (test setup: the stand-in's PUT with his own session); Team opened anew
        // shows him as a member, and Cy, who has not answered, as Pending.
        val pending = activity.getString(R.string.pending)
        assertTrue(pending in team.row("bo@example.com"))
        val invitations = org.json.JSONArray(SignedInUser.call("GET", "brand/companies/$workspace/memberships"))
        fun answer(email: String, status: Int) {
            val invitation = (0 until invitations.length()).map { invitations.getJSONObject(it) }.single { it.optString("email") == email }
            SignedInUser.call("PUT", "brand/companies/$workspace/memberships/${invitation.getLong("id")}", JSONObject().put("status", status),
                SignedInUser.account(email, firstName = email.substringBefore("@").replaceFirstChar { it.uppercase() }).getString("token"))
        }
        answer("bo@example.com", 1)
        activity.finish()
        idle()
        val (_, reopened) = openTeam(main)
        invite(reopened, "ed@example.com")
        assertEquals(1, BackendServer.mailsTo("ed@example.com").size)
        assertEquals(listOf("bo@example.com", "cy@example.com", "di@example.com", "ed@example.com"), reopened.listed())
        assertFalse(pending in reopened.row("bo@example.com"))
        assertTrue(pending in reopened.row("cy@example.com"))

        // Di declines on the web. The admin logs out from Settings; on the landing screen it opens, Bo logs in. His drawer
        // header names the workspace, whose name, tapped, lists it among his workspaces; in it Team, loaded for him, lists
        // the admin as a member and Cy as Pending, not Di nor himself (the signed-in user is never listed).
        answer("di@example.com", 3)
        reopened.requireActivity().finish()
        val settings = main.openSettings()
        settings.tapRow(settings.getString(R.string.log_out))
        val landing = shadowOf(settings).nextStartedActivity
        assertEquals(com.dorderio.app.LandingActivity::class.java.name, landing?.component?.className)
        val his = openMainScreen(logInFromTheLandingScreen("bo@example.com", "secret-pass-1", landing))
        val (_, hisTeam) = openTeam(his)
        assertEquals(listOf("cy@example.com", "ed@example.com", "jobs-team@example.com"), hisTeam.listed())
        assertFalse(pending in hisTeam.row("jobs-team@example.com"))
        assertTrue(pending in hisTeam.row("cy@example.com"))
        his.openDrawerByHamburger()
        val list = his.workspacesFromTheHeader("Dana's Studio")
        assertTrue((0 until list.childCount).any { (list.getChildAt(it) as TextView).text.toString() == "Dana's Studio" })

        // He switches there to his personal space, which the header names, and back through its list: the header names
        // the workspace again, and Team lists its members.
        list.pick("Bo")
        val own = openMainScreen()
        // There his Settings show the plan he is invited to, and no Cancel subscription: he pays for nothing.
        val ownSettings = own.openSettings()
        assertEquals(ownSettings.getString(R.string.s1_s2_in_brackets, ownSettings.getString(R.string.invited), ownSettings.getString(R.string.pro_plus)),
            ownSettings.rowInReach(ownSettings.getString(R.string.plan))?.findViewById<TextView>(android.R.id.summary)?.text?.toString())
        assertEquals(null, ownSettings.rowInReach(ownSettings.getString(R.string.cancel_subscription)))
        ownSettings.finish()
        own.openDrawerByHamburger()
        own.workspacesFromTheHeader("Bo").pick("Dana's Studio")
        val back = openMainScreen()
        assertEquals("Dana's Studio", back.navigationView.getHeaderView(0).findViewById<TextView>(R.id.bCompany).text.toString())
        assertEquals(listOf("cy@example.com", "ed@example.com", "jobs-team@example.com"), openTeam(back).second.listed())
    }

    /**
     * Job 34: an unpaid admin's Team offers Create workspace; through the team size, the intro and the industry (Retail)
     * it opens the workspace's template automation, whose pages are in reach: the business name typed, the device photo
     * picked as the logo (uploaded, its picture shown beside its label; a second photo picked after it shows in its place)
     * and the two colours picked in the colour picker (their swatches shown beside their labels; the Main colour picked a
     * second time shows the second) reach the stand-in with the workspace's set-up. Its progress screen
     * reaches the ready state, whose Get started opens the main screen in the new workspace, whose designs the automation
     * made show the logo and colours.
     */
    @Test
    fun createWorkspaceFromTeamReachesTheAutomationsPages() {
        adminOfANewWorkspace("jobs-team-new@example.com", "Ivo's Garage")
        val (activity, team) = openTeam(openMainScreen())
        PendingDesignWsPinger::class.java.getDeclaredField("socketBuilder").apply { isAccessible = true }
            .set(null, SocketBuilder.forUrl(BackendServer.wsUrl())) // the pending-design socket's fixed address (reset when the main screen's start closed it): the stand-in's
        team.shown(1, R.id.bCreateBusiness).performClick()
        val setup = Robolectric.buildActivity(AccountSetupActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        settle()
        val next = setup.findViewById<TextView>(R.id.bNext)
        val sizes = setup.supportFragmentManager.fragments.filterIsInstance<BusinessOnboardingEmployees>().single()
        sizes.tapShownRow(sizes.items.indexOf(BusinessEmployees.N11_50)); setup.tapShown(next); settle()
        setup.tapShown(next); settle() // the intro's Get started
        val industries = setup.supportFragmentManager.fragments.filterIsInstance<BusinessOnboardingSetupIndustry>().single()
        industries.tapShownRow(industries.items.indexOfFirst { it.title == "Retail" })
        setup.tapShown(next); settle()
        val started = shadowOf(setup).nextStartedActivity
        val automation = Robolectric.buildActivity(TemplateAutomationActivity::class.java, started).setup().get()
        for (i in 0 until 50) { if (automation.findViewById<View>(R.id.llButtons).visibility == View.VISIBLE) break; settle(1) }

        // The first page's field is in reach; the business is named there.
        assertTrue("no page shown: ${automation.visibleTexts()}", automation.currentPlaceholdersFragment != null)
        fun page() = (automation.currentPlaceholdersFragment as Fragment).requireView().findViewById<ViewGroup>(R.id.llPlaceholders)
        val name = (0 until page().childCount).map { page().getChildAt(it) }.filterIsInstance<EditText>().first { it.hint == "Retail name" }
        assertTrue("the name field is out of reach", automation.canReach(name))
        name.setText("Ivo's Parts")
        // Next to the Images page, whose logo opens the photo picker: the device's photo tapped in its Gallery is uploaded
        // and shows beside the logo's label. On to the Style page, whose colours open the colour picker; a colour typed there
        // is picked with Done and shows as a swatch beside its label.
        val fab = automation.findViewById<ProgressFab>(R.id.progressFab).fab
        fun tapNext() { assertTrue("Next is out of reach", automation.canReach(fab)); fab.performClick(); settle(1) }
        fun label(text: String) = (0 until page().childCount).map { page().getChildAt(it) }.filterIsInstance<TextView>().first { it.text == text }
        tapNext()
        TestBackend.serveUploadBucket()
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(DeviceMediaStore::class.java, MediaStore.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // The logo is picked twice, each time the device's photo of that colour; its picture beside the label is the last pick.
        fun pickLogo(file: String, colour: Int) {
            val photo = File(app.cacheDir, file)
            photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            DeviceMediaStore.photoPath = photo.path
            automation.clickText("Retail logo")
            val photos = Robolectric.buildActivity(PhotoPickerActivity::class.java, shadowOf(automation).nextStartedActivity).setup().get()
            settle()
            photos.clickText("Gallery")
            val gallery = photos.allFragments().filterIsInstance<DevicePhotoPicker>().single()
            // The pager's slide to the Gallery page runs its course with the host's frame step (Robolectric draws no frames).
            val pager = generateSequence(gallery.recyclerView.parent) { it.parent }.filterIsInstance<androidx.viewpager.widget.ViewPager>().first()
            repeat(30) { settle(1); pager.computeScroll() }
            for (i in 0 until 60) { if (gallery.items.isNotEmpty()) break; settle(1) }
            gallery.tapShownRow(0)
            fun logo() = (label("Retail logo").compoundDrawablesRelative[0] as? BitmapDrawable)?.bitmap
            for (i in 0 until 60) { if (logo()?.let { near(it.getPixel(it.width / 2, it.height / 2), colour) } == true) break; settle(1) }
            val logo = logo()
            assertTrue("not the picked picture beside Retail logo: ${logo?.let { Integer.toHexString(it.getPixel(it.width / 2, it.height / 2)) }}",
                logo != null && near(logo.getPixel(logo.width / 2, logo.height / 2), colour))
        }
        pickLogo("shop-logo.jpg", Color.rgb(0xF0, 0x80, 0x10))
        pickLogo("cycles-logo.jpg", Color.rgb(0x20, 0x40, 0xC0))
        while (automation.selectedPosition < automation.pages.size - 1) tapNext()
        fun pickColour(text: String, hex: String) {
            automation.clickText(text)
            val pickerIntent = shadowOf(automation).nextStartedActivity
            val picker = Robolectric.buildActivity(ColorPickerActivity::class.java, pickerIntent).setup().get()
            settle()
            val tabs = picker.tabLayout!!
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.single { it.text.toString() == picker.getString(R.string.custom) }.view.performClick()
            repeat(10) { settle(1); picker.pager.computeScroll() }
            picker.findViewById<TextView>(R.id.etHex).text = hex
            settle()
            picker.tapInReach(R.id.bPick)
            shadowOf(automation).receiveResult(pickerIntent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
            settle()
            assertEquals("no swatch beside $text", Color.parseColor("#$hex"), (label(text).compoundDrawablesRelative[0] as? ColorDrawable)?.color)
        }
        pickColour("Main colour", "8E44AD")
        pickColour("Main colour", "FF8800")
        pickColour("Second colour", "2E8B57")

        // Next past the last page sets the workspace up with the name, the logo and the colours, and opens its progress screen.
        tapNext()
        for (i in 0 until 100) { if (shadowOf(automation).peekNextStartedActivity() != null) break; settle(1) }
        val progress = Robolectric.buildActivity(BusinessOnboardingProgressActivity::class.java, shadowOf(automation).nextStartedActivity).setup().get()
        val call = BackendServer.requests().last { it.startsWith("POST ") && it.endsWith("/content-automations") }
        val sent = JSONObject(BackendServer.requestBody(call)).getJSONObject("placeholders")
        assertEquals("Ivo's Parts", sent.getJSONObject("text").getString("company"))
        assertEquals(Color.rgb(0xFF, 0x88, 0x00), sent.getJSONObject("color").getInt("primary_color"))
        assertTrue(sent.toString(), sent.getJSONObject("logo").getString("logo").startsWith(AppConfig.uploadedFilesUrl() + "/"))

        // The progress screen reaches its ready state; Get started, tapped inside the window, opens the app from its start:
        // the main screen, whose drawer header names the new workspace.
        for (i in 0 until 50) { settle(1); if (progress.getString(R.string.your_workspace_is_ready) in progress.visibleTexts()) break }
        assertTrue(progress.visibleTexts().toString(), progress.getString(R.string.your_workspace_is_ready) in progress.visibleTexts())
        shadowOf(progress).clearNextStartedActivities()
        progress.tapInReach(R.id.bStart)
        settle()
        val reopened = Robolectric.buildActivity(AppReopenActivity::class.java, shadowOf(progress).nextStartedActivity).setup().get()
        settle()
        val opened = shadowOf(reopened).nextStartedActivity
        assertEquals("nothing opened", MainActivity::class.java.name, opened?.component?.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, opened).setup().get()
        settle()
        main.openDrawerByHamburger()
        assertEquals("Retail", main.navigationView.getHeaderView(0).findViewById<TextView>(R.id.bCompany).text.toString())
        // The designs made in it show the picked logo (its corner) and colours (the accent band, Main; the stripe along its top, Second).
        val designs = JSONArray(SignedInUser.call("GET", "brand/companies/${getActiveCompanyId()}/designs"))
        assertTrue("no designs made", designs.length() > 0)
        for (i in 0 until designs.length()) {
            val picture = URL(designs.getJSONObject(i).getString("thumbnail")).openStream().use { BitmapFactory.decodeStream(it) }
            val seen = listOf(0.81 to 0.17, 0.97 to 0.85, 0.97 to 0.79).map { (x, y) -> picture.getPixel((x * picture.width).toInt(), (y * picture.height).toInt()) }
            val picked = listOf(Color.rgb(0x20, 0x40, 0xC0), Color.rgb(0xFF, 0x88, 0x00), Color.parseColor("#2E8B57"))
            assertTrue("${designs.getJSONObject(i).getString("name")}: ${seen.map { Integer.toHexString(it) }}", seen.zip(picked).all { (a, b) -> near(a, b) })
        }
    }

    /** Test setup: a user signed up as [email], her e-mail validated with the code the server mails, who bought the Pro Plus plan (yearly) on the upgrade screen. */
    private fun proPlusUser(email: String): JSONObject {
        val session = SignedInUser.signUp(email = email)
        runBlocking { Dorderio.configRepository().fetchConfig(false) } // the config the app's start fetches
        SignedInUser.call("POST", "api/email/send-validation-code", JSONObject().put("email", email))
        SignedInUser.call("POST", "api/email/validate", JSONObject().put("email", email).put("code", BackendServer.mailsTo(email).last()))
        runBlocking { Dorderio.userRepository.fetchUserDetails() }
        TestPlayStore.buyYearlyPlan()
        return session
    }

    /**
     * A Pro Plus user, on a device outside UTC, resends a teammate's pending invitation from a design's team: the server
     * gets the time of the resend in UTC. (Its name puts it first in JUnit's default order: Team's date format is made
     * once per JVM, when the first Team is, so the device's zone must be set before any other case here opens Team.)
     */
    @Test
    fun resentInvitationIsDatedInUtcInAnyTimeZone() {
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        try {
            TestBackend.start()
            startAppServices()
            val session = proPlusUser("jobs-resend@example.com")
            val me = session.getString("user_id")
            // Test setup: her personal workspace active; Bo invited to her team, not answered yet; a design of hers.
            val app = RuntimeEnvironment.getApplication()
            runBlocking { Dorderio.repository.fetchCompanies(); app.setActiveCompanyId(me.toLong()) }
            SignedInUser.call("POST", "team/memberships", JSONObject().put("emails", JSONArray(listOf("bo@example.com"))))
            val size = JSONObject().put("width", 1080).put("height", 1080).put("unit", "px")
            val design = JSONObject(SignedInUser.call("POST", "brand/companies/$me/designs", JSONObject().put("name", "Poster").put("custom_format", size)))
            // The design's Team up opens the team screen for it, as Projects.teamUp starts it.
            val intent = Intent(app, TeamActivity::class.java).putExtra("argProject", parseProject(design)!!.toJson())
            val activity = Robolectric.buildActivity(TeamActivity::class.java, intent).setup().get()
            settle()
            val team = activity.supportFragmentManager.findFragmentById(R.id.container) as Team

            // Bo's row's More, then Resend invitation in its options.
            val position = (2 until team.recyclerView.adapter!!.itemCount).single { (team.shown(it, R.id.tvEmail) as TextView).text.toString() == "bo@example.com" }
            team.shown(position, R.id.bMore).performClick()
            idle()
            activity.supportFragmentManager.fragments.filterIsInstance<UserOptions>().single().dialog!!.clickText(activity.getString(R.string.resend_invitation))
            settle()

            val resend = BackendServer.requests().last { it.startsWith("PUT team/memberships/") }
            val invitedAt = JSONObject(BackendServer.requestBody(resend)!!).getString("invited_at")
            val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            assertTrue("invited_at $invitedAt", Math.abs(System.currentTimeMillis() - utc.parse(invitedAt)!!.time) < 60_000)
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
