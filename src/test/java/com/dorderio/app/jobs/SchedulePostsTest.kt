package com.dorderio.app.jobs

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.graphics.Rect
import android.view.View
import android.webkit.CookieManager
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.work.Configuration
import androidx.work.WorkManager
import com.dorderio.app.Dorderio
import com.dorderio.app.DrawerItem
import com.dorderio.app.Screen
import com.dorderio.app.activity.UnlockSchedulerActivity
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.activity.main.SchedulePostActivity
import com.dorderio.app.activity.main.SocialTargetPickerActivity
import com.dorderio.app.fragments.Schedule
import com.dorderio.app.fragments.UserProjects
import com.dorderio.app.fragments.calendarDayOf
import com.dorderio.app.fragments.fetchCompanies
import com.dorderio.app.model.BusEvent
import com.dorderio.app.fragments.OAuth2
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.setActiveCompanyId
import com.dorderio.app.widget.Action
import com.dorderio.app.widget.NetworkPicker
import com.dorderio.app.widget.ProjectOptions
import com.dorderio.app.widget.ProjectPagesPicker
import com.dorderio.app.widget.ScheduledTimes
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.activity.SearchContainerActivity
import com.dorderio.core.util.DateSerialization
import de.greenrobot.event.EventBus
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowToast
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Job 19: scheduling posts. The scheduler is a paid feature: an unpaid user who opens the schedule tab is taken to the unlock-scheduler offer instead of the schedule. Scheduling a
 * multi-page design from My projects first asks which page to post. A workspace user has the scheduler: the schedule tab
 * shows the calendar and the user's scheduled posts, the calendar on the day of the next one, and a post scheduled from there starts on that day,
 * on a screen that shows the design's preview and its button to schedule it, with the post's form in reach.
 */
@RunWith(RobolectricTestRunner::class)
class SchedulePostsTest {
    @Before
    fun setUp() {
        runCatching { WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build()) }
        TestBackend.start()
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(this)
        TestBackend.stop()
    }

    private val picked = mutableListOf<BusEvent>()

    // Receives the app's bus events, as the projects screen does.
    fun onEvent(event: BusEvent) {
        if (event.command == "cmdPagesSelected") picked += event
    }

    @Test
    fun anUnpaidUserIsOfferedTheSchedulerUnlock() {
        SignedInUser.signUp(email = "jobs-g6@example.com")

        // The main screen asked for the schedule tab, as the app's own DrawerItem.intent() asks for one.
        val intent = DrawerItem.SCHEDULE.intent().setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()
        // The session starts on this first screen: a signed-in user without a plan is offered the upgrade first.
        assertEquals("Signed in session start", shadowOf(main).nextStartedActivity?.getStringExtra("argReason"))

        // The user has no paid plan (the billing stand-in answers unpaid), so the unlock offer opens and no schedule is shown.
        val offer = shadowOf(main).nextStartedActivity
        assertEquals(UnlockSchedulerActivity::class.java.name, offer?.component?.className)
        assertFalse(main.currentScreen() is Schedule)

        // The offer's upgrade button opens the upgrade screen for an answer; the offer hands the answer back to the
        // main screen as it closes, which opens the schedule once the user has upgraded.
        val unlock = Robolectric.buildActivity(UnlockSchedulerActivity::class.java, offer).setup().get()
        unlock.findViewById<View>(R.id.bUpgrade).performClick()
        idle()
        val upgrade = shadowOf(unlock).nextStartedActivityForResult
        assertEquals(UpgradeActivity::class.java.name, upgrade.intent.component?.className)
        shadowOf(unlock).receiveResult(upgrade.intent, Activity.RESULT_OK, null)
        assertTrue(unlock.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).resultCode)
    }

    @Test
    fun theScheduleTabsButtonSaysWhatItDoes() {
        SignedInUser.signUp(email = "jobs-g9@example.com")
        // A workspace user (who has the scheduler) opens the schedule tab.
        val app = RuntimeEnvironment.getApplication()
        val workspace = JSONObject(SignedInUser.call("POST", "brand/companies", JSONObject().put("name", "Dana's Studio"))).getLong("id")
        runBlocking { Dorderio.repository.fetchCompanies(); Dorderio.userRepository.fetchUserDetails(workspace); app.setActiveCompanyId(workspace) }
        val main = Robolectric.buildActivity(MainActivity::class.java, DrawerItem.SCHEDULE.intent().setClass(app, MainActivity::class.java)).setup().get()
        settle()

        // "Schedule post" opens My projects in its schedule flow.
        main.clickText("Schedule post")
        assertEquals(SearchContainerActivity::class.java.name, shadowOf(main).nextStartedActivity?.component?.className)
    }

    @Test
    fun schedulingATwoPageDesignAsksForThePage() {
        val session = SignedInUser.signUp(email = "jobs-g7@example.com")

        // Test setup: a two-page design of the user's on the backend stand-in.
        val created = JSONObject(SignedInUser.call("POST", "brand/companies/${session.getLong("company_id")}/designs",
            JSONObject().put("name", "Spring flyer").put("custom_format", JSONObject().put("width", 800).put("height", 600))))
        SignedInUser.call("POST", "business/projects/${created.getString("encoded_id")}/pages", JSONObject())
        EventBus.getDefault().register(this)

        // My projects in its schedule flow, opened as the schedule tab's button opens it (Schedule.kt).
        val intent = Screen.USER_PROJECTS.createIntent().setClass(RuntimeEnvironment.getApplication(), SearchContainerActivity::class.java)
            .putExtra("text", "Schedule post").putExtra("item", bundleOf("argScheduleFlow" to true, "argDateTime" to null))
        val screen = Robolectric.buildActivity(SearchContainerActivity::class.java, intent).setup().get()
        settle()
        val projects = screen.allFragments().filterIsInstance<UserProjects>().single()
        assertTrue(projects.scheduleFlow)

        // Tapping the design opens the page picker, listing its two pages. The list is laid out by hand, as the
        // stand-in layouts give it no height.
        val list = projects.recyclerView
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        screen.clickText("Spring flyer")
        settle()
        val picker = screen.supportFragmentManager.fragments.filterIsInstance<ProjectPagesPicker>().single()
        val rows = picker.recyclerView
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rows.layout(0, 0, 1080, 1920)
        assertEquals(listOf("1", "2"), (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.tvTitle).text.toString() })

        // Picking page 2 answers the projects screen with page index 1; it schedules that page, and as the user has no
        // paid plan the upgrade screen opens for the scheduler.
        rows.getChildAt(1).performClick()
        settle()
        assertArrayEquals(intArrayOf(1), picked.single().item as IntArray)
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(UpgradeActivity::class.java.name, next?.component?.className)
        assertEquals("Scheduler", next?.getStringExtra("argReason"))
    }

    @Test
    fun aWorkspaceUserSeesTheCalendarOnTheDayOfTheirNextPost() {
        val session = SignedInUser.signUp(email = "jobs-g8@example.com")

        // Test setup: a workspace of the user's, made the active one as the app's workspace switch does, and one page of
        // its design scheduled for Facebook at noon three days from now on the backend stand-in (times go in the app's format).
        val app = RuntimeEnvironment.getApplication()
        val workspace = activeWorkspaceWithFormats()
        val design = JSONObject(SignedInUser.call("POST", "brand/companies/$workspace/designs",
            JSONObject().put("name", "Open day").put("custom_format", JSONObject().put("width", 800).put("height", 600))))
        val day = LocalDate.now().plusDays(3)
        val noon = DateSerialization.dateFormat.format(Date(day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()))
        SignedInUser.call("POST", "schedulepost", JSONObject().put("project_id", design.getString("encoded_id"))
            .put("design_id", design.getJSONArray("pages").getJSONObject(0).getLong("id")).put("schedule_times", JSONArray().put(noon))
            .put("targets", JSONArray().put(JSONObject().put("social_network_type", "facebook").put("social_network_id", "42")
                .put("additional_data", JSONObject().put("caption", "Come to our open day")))))

        // A design of the user's own, listed in My projects.
        SignedInUser.call("POST", "brand/companies/${session.getLong("company_id")}/designs",
            JSONObject().put("name", "Price list").put("custom_format", JSONObject().put("width", 800).put("height", 600)))

        // The schedule tab, asked for as the app's own DrawerItem.intent() asks for it.
        val intent = DrawerItem.SCHEDULE.intent().setClass(app, MainActivity::class.java)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        settle()

        // The schedule is shown, not the unlock offer: its calendar is on screen, and once the posts are loaded the list
        // holds the post and the calendar has the post's day selected.
        val schedule = main.currentScreen() as Schedule
        val calendar = schedule.calendarView!!
        assertTrue(calendar.isShown)
        assertEquals(listOf("Come to our open day"), schedule.items.map { it.caption })
        assertEquals(calendarDayOf(day), calendar.selectedDate)

        // "Schedule post" opens My projects in its schedule flow for the selected day; the design tapped there is
        // scheduled starting on that day.
        schedule.scheduleButton.performClick()
        val projects = Robolectric.buildActivity(SearchContainerActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        settle()
        val list = projects.allFragments().filterIsInstance<UserProjects>().single().recyclerView
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        projects.clickText("Price list")
        settle()
        val scheduling = shadowOf(projects).nextStartedActivity
        assertEquals(SchedulePostActivity::class.java.name, scheduling?.component?.className)
        assertEquals(day, scheduling!!.getSerializableExtra(SchedulePostActivity.KEY_DATE))

        // The scheduling screen opens on the design's preview, with its button to schedule the post.
        val post = Robolectric.buildActivity(SchedulePostActivity::class.java, scheduling).setup().get()
        settle()
        assertFalse(post.isFinishing)
        assertTrue(post.findViewById<View>(R.id.ivDesign).isShown)
        assertTrue(post.findViewById<View>(R.id.bSubmit).isShown)
        // The post's text field and the button to add a day and hour are in reach: inside the form's scrolling view,
        // which has room on the screen.
        val form = post.findViewById<View>(R.id.sv)
        assertTrue(form.getGlobalVisibleRect(Rect()) && listOf(R.id.etText, R.id.bAdd).all { id ->
            post.findViewById<View>(id).let { it.height > 0 && generateSequence(it.parent) { p -> p.parent }.any { p -> p === form } }
        })
        assertEquals("Add day and hour", post.findViewById<TextView>(R.id.bAdd).text.toString())
    }

    @Test
    fun aWorkspaceUserAddsTwoDaysAndHoursAndSchedulesThePost() {
        // A workspace user (who has the scheduler), as above, opens the scheduling screen of a design of their own.
        val post = scheduleScreenOfANewDesign("jobs-g10@example.com")

        // Add day and hour, a day, then an hour in the time dialog that follows: 09:30 four days on, 17:00 five days on.
        fun addDayAndHour(at: Calendar) {
            post.clickText("Add day and hour")
            settle(5)
            pickDayAndHour(at)
        }
        val times = listOf(day(4, 9, 30), day(5, 17, 0))
        times.forEach(::addDayAndHour)
        // A time less than 20 minutes ahead is refused.
        addDayAndHour(Calendar.getInstance().apply { add(Calendar.MINUTE, 5) })
        assertEquals(post.resources.getQuantityString(R.plurals.p_please_select_a_time_at_least_d_minutes_from_now, 20, 20), ShadowToast.getTextOfLatestToast())

        // The two times are rows on the screen, each with a height.
        val rows = post.allFragments().filterIsInstance<ScheduledTimes>().single().recyclerView
        assertEquals(2, rows.childCount)
        assertTrue((0 until rows.childCount).all { post.canReach(rows.getChildAt(it)) })

        // With no account yet, the targets list's one cell, in reach, says it adds a social account; tapping those words
        // opens the target picker, which lists the networks to connect. Pinterest's row opens its sign-in dialog, whose
        // button opens the app's sign-in page on Pinterest's authorization page.
        val targets = post.recyclerView
        assertEquals(1, targets.childCount)
        assertTrue(post.canReach(targets.getChildAt(0)) && targets.getChildAt(0).shows("Add social account"))
        post.clickText("Add social account")
        val opened = shadowOf(post).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(SocialTargetPickerActivity::class.java, opened.intent).setup().get()
        settle(5)
        picker.allFragments().filterIsInstance<NetworkPicker>().single().let { it.tapShownRow(it.items.indexOf(App.PINTEREST)) }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.bLogin).performClick()
        settle(5)
        val signIn = Robolectric.buildActivity(ContainerActivity::class.java, shadowOf(picker).nextStartedActivity).setup().get()
        val oauth = signIn.allFragments().filterIsInstance<OAuth2>().single()

        // The page's WebView loads nothing here, so the test goes as the browser would: the authorization page sends
        // it on to the app's redirect address with a code, which the screen's URL check takes and lets load (its
        // WebViewClient's hook, past the client's https upgrade that this cleartext stand-in can't answer); the WebView
        // loads it with the site's cookies, and the client hears it loaded.
        val page = URL(shadowOf(oauth.webView).lastLoadedUrl).openConnection() as HttpURLConnection
        page.instanceFollowRedirects = false
        val redirect = page.getHeaderField("Location")
        assertFalse(oauth.shouldOverrideUrl(redirect))
        val loaded = URL(redirect).openConnection() as HttpURLConnection
        loaded.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(redirect))
        assertEquals(200, loaded.responseCode)
        shadowOf(oauth.webView).webViewClient.onPageFinished(oauth.webView, redirect)
        settle(5)
        assertTrue(signIn.isFinishing)

        // Back in the picker, the Pinterest account is listed, picked; leaving by the toolbar's up arrow (Robolectric's
        // back press marks the activity finishing without its finish()) hands it to the schedule screen; the post's
        // text; Schedule sends both times to it.
        val listed = picker.items.indexOfFirst { it.network == App.PINTEREST }
        picker.recyclerView.scrollToPosition(listed)
        settle(5)
        val account = picker.recyclerView.findViewHolderForAdapterPosition(listed)!!.itemView
        assertTrue("account ${account.width}x${account.height} in list ${picker.recyclerView.width}x${picker.recyclerView.height}",
            picker.canReach(account) && account.findViewById<TextView>(R.id.tvName).text == "Dana" && account.findViewById<View>(R.id.ivSelected).isShown)
        // Each of the two lists has its header, reading its words, in reach just above it: the accounts' and the
        // networks' (More options).
        val networks = picker.allFragments().filterIsInstance<NetworkPicker>().single().recyclerView
        for ((header, list) in listOf(R.id.tvSelectedAccounts to picker.recyclerView, R.id.tvMoreOptions to networks).map { picker.findViewById<TextView>(it.first) to it.second }) {
            val (above, below) = listOf(header, list).map { view -> IntArray(2).also { view.getLocationInWindow(it) }.let { Rect(it[0], it[1], it[0] + view.width, it[1] + view.height) } }
            assertTrue("'${header.text}' $above, list $below", picker.canReach(header) && below.top - above.bottom in 0..16)
        }
        assertEquals(listOf("Selected accounts", "More options"), listOf(R.id.tvSelectedAccounts, R.id.tvMoreOptions).map { picker.findViewById<TextView>(it).text.toString() })
        shadowOf(picker).clickMenuItem(android.R.id.home)
        shadowOf(post).receiveResult(opened.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        settle(5)
        // The targets list is now a grid: the account's cell and, beside it in the same row, the add cell showing its
        // icon, both in reach.
        val cells = (0 until targets.childCount).map { targets.getChildViewHolder(targets.getChildAt(it)) }
        assertEquals(listOf(SchedulePostActivity.ViewHolder::class.java, SchedulePostActivity.AddViewHolder::class.java), cells.map { it.javaClass })
        val (accountCell, addCell) = cells.map { it.itemView }
        assertTrue("cells at ${accountCell.left},${accountCell.top} and ${addCell.left},${addCell.top}", accountCell.top == addCell.top && accountCell.right <= addCell.left)
        assertTrue(post.canReach(accountCell) && post.canReach(addCell))
        assertTrue(addCell.shows("Add social account"))
        post.findViewById<TextView>(R.id.etText).text = "Price list for spring"
        post.findViewById<View>(R.id.bSubmit).performClick()
        settle()
        val sent = JSONArray(SignedInUser.call("GET", "schedulepost/getposts"))
        assertEquals(times.map { DateSerialization.dateFormat.format(it.time) }, (0 until sent.length()).map { sent.getJSONObject(it).getString("schedule_time") })
        assertTrue((0 until sent.length()).all { sent.getJSONObject(it).getString("social_network_type") == "pinterest" })
        assertTrue(post.isFinishing)
    }

    @Test
    fun aRefusedNewTimeForAnAddedDayAndHourLeavesItAsItWas() {
        // A workspace user opens the scheduling screen of a design of their own (My projects, its options' Schedule).
        val post = scheduleScreenOfANewDesign("jobs-g10-edit@example.com")

        // Add day and hour twice: 09:30 four days on, 17:00 five days on.
        for (at in listOf(day(4, 9, 30), day(5, 17, 0))) {
            post.clickText("Add day and hour")
            settle(5)
            pickDayAndHour(at)
        }

        // The user taps the first time and picks 16:00 five days on, too close to the other one: it is refused.
        val rows = post.allFragments().filterIsInstance<ScheduledTimes>().single().recyclerView
        rows.getChildAt(0).performClick()
        settle(5)
        pickDayAndHour(day(5, 16, 0))
        assertEquals(post.resources.getQuantityString(R.plurals.p_please_select_a_time_at_least_d_minutes_from_now, 120, 120), ShadowToast.getTextOfLatestToast())

        // Tapped again, the first time opens its day dialog on its own day, four days on.
        rows.getChildAt(0).performClick()
        settle(5)
        val shown = (ShadowDialog.getLatestDialog() as DatePickerDialog).datePicker
        assertEquals(day(4, 9, 30).let { listOf(it[Calendar.YEAR], it[Calendar.MONTH], it[Calendar.DAY_OF_MONTH]) }, listOf(shown.year, shown.month, shown.dayOfMonth))
    }

    /**
     * A new workspace user with a design of their own ("Price list"): My projects, a long press on the design, let go
     * there, opens its options, whose Schedule opens the scheduling screen.
     */
    private fun scheduleScreenOfANewDesign(email: String): SchedulePostActivity {
        val session = SignedInUser.signUp(email = email, firstName = "Dana")
        runBlocking { Dorderio.sharedConfigRepository.fetchConfig(false) } // the app's config, as its start fetches it
        // Test setup: a workspace user, with a design of their own.
        val app = RuntimeEnvironment.getApplication()
        activeWorkspaceWithFormats()
        SignedInUser.call("POST", "brand/companies/${session.getLong("company_id")}/designs",
            JSONObject().put("name", "Price list").put("custom_format", JSONObject().put("width", 800).put("height", 600)))
        val main = Robolectric.buildActivity(MainActivity::class.java, DrawerItem.PROJECTS.intent().setClass(app, MainActivity::class.java)).setup().get()
        settle()
        val projects = main.currentScreen() as UserProjects
        main.longPressAndDrop((0 until projects.recyclerView.childCount).map { projects.recyclerView.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.tvTitle)?.text == "Price list" })
        settle()
        val options = main.allFragments().filterIsInstance<ProjectOptions>().single()
        options.tapShownRow(options.items.indexOf(Action.SCHEDULE))
        settle()
        val post = Robolectric.buildActivity(SchedulePostActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        settle()
        return post
    }

    /** The day dialog, then the hour dialog that follows, answered with [at]. */
    private fun pickDayAndHour(at: Calendar) {
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(at[Calendar.YEAR], at[Calendar.MONTH], at[Calendar.DAY_OF_MONTH]) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(5)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(at[Calendar.HOUR_OF_DAY], at[Calendar.MINUTE]) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(5)
    }

    /** [days] on from today, at [hour]:[minute]. */
    private fun day(days: Int, hour: Int, minute: Int) = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, days); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }

    /**
     * Test setup: a workspace of the user's, made the active one as the app's workspace switch does, with its membership
     * (administrator, as its maker) loaded as signing in to a workspace loads it (fetchMemberProfileAndProceed), and its
     * formats on the device, as opening Create loads them.
     */
    private fun activeWorkspaceWithFormats(): Long {
        val workspace = JSONObject(SignedInUser.call("POST", "brand/companies", JSONObject().put("name", "Dana's Studio"))).getLong("id")
        runBlocking { Dorderio.repository.fetchCompanies(); Dorderio.userRepository.fetchUserDetails(workspace); RuntimeEnvironment.getApplication().setActiveCompanyId(workspace) }
        runBlocking {
            Dorderio.formatsRepository.fetchSections("dorderio", ifChanged = false)
            Dorderio.formatsRepository.fetchSections(workspace.toString(), ifChanged = false, fetchAllTemplatesScope = this)
        }
        return workspace
    }

    /** Whether a view inside this one, shown and with a size, carries [text] as its words or its description (an icon's drawn). */
    private fun View.shows(text: String) = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
        .any { it.isShown && it.width > 0 && it.height > 0 && (it !is ImageView || it.drawable != null) }
}
