package com.dorderio.app.jobs

import android.Manifest
import android.view.View
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import com.dorderio.app.DrawerItem
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.activity.main.OrderPrintActivity
import com.dorderio.app.activity.main.ProjectSettingsActivity
import com.dorderio.app.fragments.UserProjects
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.projectExtra
import com.dorderio.app.widget.Action
import com.dorderio.app.widget.CreatePicker
import com.dorderio.app.widget.FilePicker
import com.dorderio.app.widget.ProjectOptions
import com.dorderio.businesscards.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Job 20: the drawer's "My projects" opens the user's projects, listing the designs the server holds for them. */
@RunWith(RobolectricTestRunner::class)
class MyProjectsTest {
    @Before
    fun setUp() {
        runCatching { WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build()) }
        TestBackend.start()
    }

    @After
    fun tearDown() = TestBackend.stop()

    @Test
    fun myProjectsListsTheUsersDesigns() {
        val session = SignedInUser.signUp(email = "jobs-g6@example.com")

        // Test setup: two designs of the user's on the backend stand-in.
        for (name in listOf("Spring flyer", "Summer poster"))
            SignedInUser.call("POST", "brand/companies/${session.getLong("company_id")}/designs",
                JSONObject().put("name", name).put("custom_format", JSONObject().put("width", 800).put("height", 600)))

        // The user opens the main screen and picks "My projects" in its drawer.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        main.pickInDrawer(DrawerItem.PROJECTS)
        idle()

        // The screen shown is the user's projects, filled with their designs from the server.
        val projects = main.currentScreen() as UserProjects
        assertEquals(setOf("Spring flyer", "Summer poster"), projects.items.filterIsInstance<Project>().map { it.name }.toSet())
        // Its buttons say what they do, inside the window.
        for ((id, word) in listOf(R.id.bCreate to "Create new", R.id.bExplore to "Explore")) {
            val button = projects.requireView().findViewById<TextView>(id)
            assertTrue("\"${button.text}\" ${button.width}x${button.height}", button.text.toString() == word && main.canReach(button))
        }

        // Its file type buttons import a file: "PNG" asks where the image comes from (the user lets the app read images).
        shadowOf(main.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        main.clickText("PNG")
        idle()
        assertTrue(main.allFragments().any { it is FilePicker })

        // The "+" button, inside the window as the screen opens, asks the screen shown what to create: My projects offers
        // the create picker.
        assertTrue("\"+\" at ${IntArray(2).also { main.addFab.getLocationInWindow(it) }.toList()}", main.canReach(main.addFab))
        main.addFab.performClick()
        idle()
        assertTrue(main.allFragments().any { it is CreatePicker })
    }

    @Test
    fun myProjectsOpenedAgainFromTheBarListsTheUsersDesigns() {
        designs = "brand/companies/${SignedInUser.signUp(email = "jobs-g12@example.com").getLong("company_id")}/designs"
        for (name in listOf("Spring flyer", "Summer poster"))
            SignedInUser.call("POST", designs, JSONObject().put("name", name).put("custom_format", JSONObject().put("width", 800).put("height", 600)))

        // From the launcher the user opens My projects, leaves it for the bar's Create new and comes back by the bar's My projects.
        val (main, _) = myProjectsFromTheLauncher()
        main.tapTab(R.string.create_new)
        main.tapTab(R.string.my_projects)

        // The list shows both designs in rows inside the window, one after the other as the user scrolls down.
        val list = (main.currentScreen() as UserProjects).recyclerView
        fun shown() = (0 until list.childCount).map { list.getChildAt(it) }.filter { main.canReach(it) }.mapNotNull { it.findViewById<TextView>(R.id.tvTitle)?.text?.toString() }
        val seen = shown().toMutableSet()
        while (list.canScrollVertically(1)) { list.scrollBy(0, list.height / 2); idle(); seen += shown() }
        assertEquals(setOf("Spring flyer", "Summer poster"), seen)
    }

    /** Taps the bottom bar's tab titled [title] inside the window. */
    private fun MainActivity.tapTab(title: Int) {
        val tab = ArrayList<View>().also { bottomNavigation.findViewsWithText(it, getString(title), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single()
        assertTrue("the tab ${getString(title)} ${tab.width}x${tab.height} is out of reach", canReach(tab))
        tab.performClick()
        settle()
    }

    @Test
    fun longPressingADesignOpensItsOptionsAndSchedulesIt() {
        val (main, projects, options) = openOptionsOfSpringFlyer(email = "jobs-g7@example.com")

        // The options list shows the design's options; Schedule is picked from it.
        assertEquals("Spring flyer", options.getProjectTitle())
        assertEquals(false, (projects.actionProject as Project).printable) // the server's answer for a pixel design
        assertTrue(Action.SCHEDULE in options.items)
        pick(options, Action.SCHEDULE)

        // The screen schedules that design: a user without a plan is first offered the upgrade for the scheduler.
        assertEquals(listOf<Any?>(), main.allFragments().filterIsInstance<ProjectOptions>())
        val started = shadowOf(main).nextStartedActivity
        assertEquals(UpgradeActivity::class.java.name, started.component?.className)
        assertEquals("Scheduler", started.getStringExtra("argReason"))
    }

    @Test
    fun duplicatingADesignFromItsOptionsCopiesItOnTheServer() {
        val (_, projects, options) = openOptionsOfSpringFlyer(email = "jobs-g8@example.com")
        pick(options, Action.DUPLICATE)

        // The server now holds a copy of the design.
        val names = JSONArray(SignedInUser.call("GET", designs)).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("name") } }
        assertEquals(setOf("Spring flyer", "Spring flyer (copy)"), names.toSet())
        // and the list shows it beside the original.
        assertEquals(setOf("Spring flyer", "Spring flyer (copy)"), listed(projects))
    }

    @Test
    fun deletingADesignFromItsOptionsRemovesItFromTheServerAndTheList() {
        val (_, projects, options) = openOptionsOfSpringFlyer(email = "jobs-g11@example.com")
        pick(options, Action.DELETE)

        // The app asks first; a yes deletes the design on the server, and the list no longer shows it.
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(0, JSONArray(SignedInUser.call("GET", designs)).length())
        assertEquals(setOf<String>(), listed(projects))
    }

    private fun listed(projects: UserProjects) = projects.items.filterIsInstance<Project>().map { it.name }.toSet()

    @Test
    fun orderingPrintsFromADesignsOptionsOpensTheOrderScreenThroughTheEditor() {
        val (main, projects, options) = openOptionsOfSpringFlyer(email = "jobs-g9@example.com")
        val design = projects.actionProject as Project
        pick(options, Action.ORDER_PRINT)

        // The design opens in the editor with all its pages to print. The web editor (no script runs here) answers as
        // its page does: it reports being loaded, the design's restrictions come back as the value of the script the
        // editor runs, and it reports the save the editor asks for.
        val started = shadowOf(main).nextStartedActivity
        assertEquals(DesignEditorActivity::class.java.name, started.component?.className)
        val editor = Robolectric.buildActivity(DesignEditorActivity::class.java, started).setup().get()
        idle()
        val (_, page) = editor.answerAsLoaded()
        page.trigger(JSONObject().put("cmd", "saved").toString())
        idle()

        // Once saved, the editor opens the print order screen for the design's pages (its one page).
        val order = shadowOf(editor).nextStartedActivityForResult
        assertEquals(OrderPrintActivity::class.java.name, order.intent.component?.className)
        assertEquals(9002, order.requestCode)
        assertEquals(design.designId, order.intent.projectExtra?.designId)
        assertEquals(listOf(0), order.intent.getIntArrayExtra("argPrintPages")!!.toList())
    }

    @Test
    fun aDesignsSettingsShareItWithTheTeam() {
        val (main, _, options) = openOptionsOfSpringFlyer(email = "jobs-g10@example.com")
        pick(options, Action.SETTINGS)

        // Its settings open; the privacy button asks who may see the design, and "Team" shares it with the team.
        val settings = Robolectric.buildActivity(ProjectSettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        settings.clickText(settings.getString(R.string.onlyme))
        val choices = ShadowDialog.getLatestDialog().window!!.decorView
        ArrayList<View>().also { choices.findViewsWithText(it, settings.getString(R.string.team), View.FIND_VIEWS_WITH_TEXT) }.first().performClick()
        assertEquals(settings.getString(R.string.team), settings.findViewById<TextView>(R.id.bPrivacy).text.toString())
    }

    /** The user's designs on the backend stand-in, once [openOptionsOfSpringFlyer] signed up. */
    private lateinit var designs: String

    /**
     * Signs up, puts one design ("Spring flyer") on the backend stand-in (test setup), opens My projects from the launcher and long-presses
     * the design's row and lets it go there, which looks up its printability and then opens its options.
     */
    private fun openOptionsOfSpringFlyer(email: String): Triple<MainActivity, UserProjects, ProjectOptions> {
        designs = "brand/companies/${SignedInUser.signUp(email = email).getLong("company_id")}/designs"
        SignedInUser.call("POST", designs,
            JSONObject().put("name", "Spring flyer").put("custom_format", JSONObject().put("width", 800).put("height", 600)))

        val (main, projects) = myProjectsFromTheLauncher()
        val rv = projects.recyclerView
        main.longPressAndDrop((0 until rv.childCount).map { rv.getChildAt(it) }.single { it.findViewById<TextView>(R.id.tvTitle)?.text == "Spring flyer" })
        settle()
        return Triple(main, projects, main.allFragments().filterIsInstance<ProjectOptions>().single())
    }

    /** Taps [action] in the options list. */
    private fun pick(options: ProjectOptions, action: Action) {
        val list = options.recyclerView.apply { layOut() }
        list.findViewHolderForAdapterPosition(options.items.indexOf(action))!!.itemView.performClick()
        settle()
    }

    private fun View.layOut() {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }
}
