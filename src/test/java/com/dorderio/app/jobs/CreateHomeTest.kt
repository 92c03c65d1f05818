package com.dorderio.app.jobs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import com.dorderio.app.DrawerItem
import com.dorderio.app.LandingActivity
import com.dorderio.app.activity.main.FormatOrderActivity
import com.dorderio.app.fragments.create.FormatOrder
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.Placeholders
import com.dorderio.app.fragments.create.AddFormatDialog
import com.dorderio.app.fragments.create.Create
import com.dorderio.app.fragments.create.AllTemplates
import com.dorderio.app.fragments.create.TemplatesOverview
import com.dorderio.app.fragments.create.Formats
import com.dorderio.app.fragments.template.Templates
import com.dorderio.app.fragments.template.TemplateSection
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.activity.TemplateAutomationActivity
import com.dorderio.app.widget.TemplateAutomationIntro
import androidx.recyclerview.widget.RecyclerView
import androidx.core.view.allViews
import com.dorderio.app.fragments.create.Home
import com.dorderio.app.model.Cache
import com.dorderio.app.model.DesignTemplate
import com.dorderio.app.model.HomeSectionType
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.utilities.customFormats
import com.dorderio.businesscards.R
import com.dorderio.core.view.ArrayAdapterSearchView
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowLooper
import java.time.Duration
import java.util.concurrent.TimeUnit

/** Job 7: the Home tab (the home screen of template rows beside the Create tab) opens from the main screen. */
@RunWith(RobolectricTestRunner::class)
class CreateHomeTest {

    @Before
    fun setUp() {
        runCatching { WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build()) }
        TestBackend.start()
        // The device is online (Home refreshes its sections only then).
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        TestBackend.serveStaticHost()
    }

    @After
    fun tearDown() {
        TestBackend.stop()
    }

    @Test
    fun theHomeTabShowsTheHomeScreen() {
        SignedInUser.signUp(email = "jobs-g6@example.com")

        // The main screen asked for the Home tab, as the app's own DrawerItem.intent() asks for one.
        val intent = DrawerItem.HOME.intent().setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()

        // The Home screen is shown, its list of rows set up for the template sections.
        val home = main.currentScreen() as Home
        assertEquals(Screen.HOME, home.screen)
        assertTrue(home.isAdded && home.recyclerView.adapter != null)
        assertFalse(main.isFinishing)

        // Its template rows are the stand-in's collections, each once, and Home's refresh holds each row's templates
        // as the stand-in serves them for that collection.
        settle(30)
        val campaigns = TestBackend.call("GET", "brand/companies/dorderio/campaigns").getJSONArray("items")
            .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        val rows = home.items.filter { it.type == HomeSectionType.TEMPLATES }
        assertEquals(campaigns.map { it.getString("name") }.sorted(), rows.map { it.label.orEmpty() }.sorted())
        for (row in rows) {
            val served = TestBackend.call("GET", "brand/companies/dorderio/campaigns/${row.campaignId}/templates").getJSONArray("items")
            val held = Cache.formatsByKey.filterKeys { it.endsWith("_${row.campaignIdString}_ALL_FORMATS") }.values.single()
            assertTrue(served.length() > 0)
            assertEquals((0 until served.length()).map { served.getJSONObject(it).getString("name") }, held.map { (it as DesignTemplate).name })
        }

        // Home's list lays all its rows out (each row's views found in its layout), and each template row shows its title.
        home.recyclerView.run { measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20_000, View.MeasureSpec.EXACTLY)); layout(0, 0, 1080, 20_000) }
        val shown = "children=${home.recyclerView.childCount} count=${home.recyclerView.adapter?.itemCount} texts=${main.visibleTexts()}"
        assertTrue(shown, home.recyclerView.childCount == home.items.size)
        assertTrue(shown, rows.map { it.label.orEmpty() }.all { it in main.visibleTexts() })
    }

    @Test
    fun aFormatTabOfTheCreateTabShowsItsTemplates() {
        val main = createTabOf("jobs-g6t@example.com")

        // The user taps the Business Cards tab: its list shows a template's picture on screen, most of it above the
        // bottom bar.
        val create = main.currentScreen() as Create
        val tabs = create.tabLayout!!
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.single { it.text == "Business Cards" }.view.performClick()
        settle(30)
        // The screen's next frames are drawn, as the device draws them (Robolectric draws none): the pager's scroll
        // to the tapped tab's page runs in them.
        repeat(2) { main.window.decorView.run { draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))) }; settle(1) }
        val grid = (create.pageFragments[create.selectedPage] as Formats).let { it.pageFragments[it.selectedPage] as Templates }
        val barTop = IntArray(2).also { main.bottomNavigation.getLocationInWindow(it) }[1]
        val covers = (0 until grid.recyclerView.childCount).map { grid.recyclerView.getChildAt(it) }
            .filter { grid.items[grid.recyclerView.getChildAdapterPosition(it)] is DesignTemplate }
            .map { it.findViewById<View>(R.id.ivCover) }
        val shown = covers.map { cover -> Rect().also { if (!cover.getGlobalVisibleRect(it)) it.setEmpty() } to cover.height }
        assertTrue("covers (shown, height)=$shown, bar at $barTop", shown.any { (rect, height) -> height > 0 && minOf(rect.bottom, barTop) - rect.top >= height / 2 })
    }

    @Test
    fun theCreateTabSuggestsTheUsersFormatsForTypedText() {
        val main = createTabOf("jobs-g6s@example.com")
        assertEquals(Screen.CREATE, (main.currentScreen() as Create).screen)

        // Text typed into the search field brings the Create tab's suggestions: the user's formats, each once; for a
        // signed-in user who is not shown all formats, searching all templates is not among them.
        main.searchView!!.setQuery("flyer", false)
        val suggestions = (main.searchView as ArrayAdapterSearchView).adapter!!.let { a -> (0 until a.count).map { a.getItem(it).toString() } }
        assertEquals(listOf("Flyers", "Flyer (Flyers)"), suggestions)
    }

    @Test
    fun thePersonalizedTabListsTheFormatsToPersonalize() {
        // Test setup: the user's own workspace (its admin has brand kit access), which the user logs in to, and its
        // formats loaded as the app loads them.
        val token = SignedInUser.account("jobs-g6p@example.com").getString("token")
        val app = RuntimeEnvironment.getApplication()
        val workspace = JSONObject(SignedInUser.call("POST", "brand/companies", JSONObject().put("name", "Ana's Bakery"), token)).getLong("id")
        logInFromTheLandingScreen("jobs-g6p@example.com", "secret-pass-1")
        runBlocking { Dorderio.formatsRepository.fetchSections(workspace.toString(), ifChanged = false) }
        val main = Robolectric.buildActivity(MainActivity::class.java, DrawerItem.CREATE.intent().setClass(app, MainActivity::class.java)).setup().get()
        settle(30)
        val create = main.currentScreen() as Create

        // The user opens Create's Personalized tab: its list lays out a row for each format section and each of its formats,
        // and shows the sections' names.
        val page = create.pages.indexOfFirst { it == Screen.PLACEHOLDERS }
        create.select(page, false)
        settle()
        val personalized = create.pageFragments[page] as Placeholders
        personalized.recyclerView.run { measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20_000, View.MeasureSpec.EXACTLY)); layout(0, 0, 1080, 20_000) }
        val shown = "items=${personalized.items.map { it.displayName }} texts=${main.visibleTexts()}"
        assertTrue(shown, personalized.items.isNotEmpty() && personalized.recyclerView.childCount == personalized.items.size)
        assertTrue(shown, personalized.items.filter { it !is LayoutFormat }.all { it.displayName in main.visibleTexts() })
    }

    @Test
    fun aFormatAddedOnTheCreateTabIsShownThereAlsoAfterARestart() {
        SignedInUser.signUp(email = "jobs-g6f@example.com")
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = screen.get()
        settle()
        main.pickInDrawer(DrawerItem.CREATE)
        settle(30)
        // The user taps the view [shown] finds once it shows inside the window (the screen may rebuild it meanwhile).
        fun MainActivity.tap(shown: () -> View) {
            for (i in 0 until 100) if (!canReach(shown())) settle(1)
            val view = shown()
            assertTrue("${(view as? TextView)?.text ?: view} ${view.width}x${view.height} is out of reach", canReach(view))
            view.performClick()
        }
        // The user scrolls the strip of tabs to the tab [shown] finds and taps it; the pager's slide to its page runs its
        // course with the host's frame step (ViewPager.computeScroll runs as the view is drawn, and Robolectric draws
        // no frames).
        fun MainActivity.tapTab(pager: () -> androidx.viewpager.widget.ViewPager, shown: () -> View) {
            shown().let { (it.parent.parent as View).scrollTo(it.left, 0) }
            settle(1)
            tap(shown)
            repeat(30) { settle(1); pager().computeScroll() }
        }
        fun MainActivity.tapTab(title: String) = (currentScreen() as Create).let { create ->
            tapTab({ create.pager }) { create.tabLayout!!.let { tabs -> (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.single { it.text == title }.view } }
        }
        fun sheets() = main.supportFragmentManager.fragments.filterIsInstance<AddFormatDialog>()
        // "Add your own format" opens its sheet.
        fun openSheet(): AddFormatDialog {
            main.tapTab(main.getString(R.string.add_your_own_format))
            for (i in 0 until 100) if (sheets().isEmpty()) settle(1)
            return sheets().single()
        }
        // On the sheet the user picks [unit] (unless it is picked: a second tap unpicks it), types the format's name and
        // size and taps Add.
        fun AddFormatDialog.fill(unit: String, name: String, width: String, height: String) {
            val units = unitToggleGroup!!
            val button = (0 until units.childCount).map { units.getChildAt(it) as com.google.android.material.button.MaterialButton }.single { it.text == unit }
            if (!button.isChecked) main.tap { button }
            for ((field, text) in listOf(nameField!! to name, widthField!! to width, heightField!! to height)) {
                assertTrue("${field.hint} is out of reach", main.canReach(field))
                field.setText(text)
            }
            assertEquals(main.getString(R.string.add), (createButton as TextView).text.toString())
            main.tap { createButton!! }
            settle(5)
            for (i in 0 until 100) if (sheets().isNotEmpty() && customFormats().any { it.title == name }) settle(1)
            settle(10)
        }

        // An empty width is refused: the sheet stays and no format is added.
        val sheet = openSheet()
        sheet.fill("cm", "Wedding invitation", "", "17.8")
        assertEquals(listOf(sheet), sheets())
        assertTrue(customFormats().isEmpty())

        // With its width, it is added to the user's own formats, the sheet closes and the Create tab has a Custom tab;
        // so is one in inches.
        sheet.fill("cm", "Wedding invitation", "12.7", "17.8")
        assertTrue(sheets().isEmpty())
        openSheet().fill("in", "Postcard", "4", "6")
        assertTrue(sheets().isEmpty())
        assertEquals(listOf("Postcard", "Wedding invitation"), customFormats().map { it.title })
        val shown = (main.currentScreen() as Create).tabLayout!!.let { t -> (0 until t.tabCount).map { t.getTabAt(it)!!.text } }
        assertTrue(shown.toString(), main.getString(R.string.custom) in shown)

        // Also when the app starts again, the Create tab's Custom tab lists both formats, each of its size on its page.
        screen.pause().stop().destroy()
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        again.pickInDrawer(DrawerItem.CREATE)
        settle(30)
        again.tapTab(again.getString(R.string.custom))
        val create = again.currentScreen() as Create
        fun formats() = create.pageFragments[create.selectedPage] as Formats
        fun page() = formats().let { it.pageFragments[it.selectedPage] as Templates }
        fun names() = formats().tabLayout!!.let { t -> (0 until t.tabCount).map { t.getTabAt(it)!!.customView?.findViewById<TextView>(R.id.tvName)?.text.toString() } }
        for (i in 0 until 100) if (names() != listOf("Postcard", "Wedding invitation")) settle(1)
        assertEquals(listOf("Postcard", "Wedding invitation"), names())
        fun shown() = page().layoutFormat!!.let { listOf(it.title, it.width, it.height, it.unit) }
        assertEquals(listOf("Postcard", 4f, 6f, "in"), shown())
        again.tapTab({ formats().pager }) { formats().tabLayout!!.getTabAt(1)!!.view }
        assertEquals(listOf("Wedding invitation", 12.7f, 17.8f, "cm"), shown())

        // The user scrolls the page's list to its blank design and taps it inside the window: a design of that size is
        // made on the server.
        val list = page().recyclerView
        fun blank() = (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { (page().items.getOrNull(list.getChildAdapterPosition(it)) as? DesignTemplate)?.id == 0L }
        for (i in 0 until 100) if (blank() == null) settle(1)
        while (blank()?.let { again.canReach(it) } != true && list.canScrollVertically(1)) { list.scrollBy(0, list.height / 4); settle(2) }
        again.tap { blank() ?: throw AssertionError("no blank design in ${page().items}") }
        settle(30)
        val designs = JSONArray(SignedInUser.call("GET", "brand/companies/0/designs"))
        val size = designs.getJSONObject(0).getJSONObject("format_details")
        assertEquals(listOf(1, 12.7, 17.8, "cm"), listOf(designs.length(), size.getDouble("width"), size.getDouble("height"), size.getString("unit")))
    }

    /** Lays [list] out as tall as all its rows, so that each row is bound (the screen shows a few at a time). */
    @Test
    fun theFormatOrderListsEachFormatOnceAndAMovedFormatMovesItsCreateTab() {
        startAppServices()
        SignedInUser.signUp(email = "jobs-g6o@example.com")

        // From the launcher to the main screen, and its bar's Create new to the Create tab, which has a tab per format.
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(landing).nextStartedActivity).setup().get()
        settle(30)
        main.clickText("Create new")
        settle(40)
        val formats = listOf("Business Cards", "Flyers", "Social Media", "Posters")
        fun tabTexts() = (main.currentScreen() as Create).tabLayout!!.let { tabs -> (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() } }
        assertEquals(formats, tabTexts().filter { it in formats })

        // Its settings icon, the first tab, inside the window, opens the format order, which lists each format once.
        val settings = (main.currentScreen() as Create).tabLayout!!.getTabAt(0)!!.view
        assertTrue(main.canReach(settings))
        settings.performClick()
        settle(20)
        val opened = shadowOf(main).nextStartedActivity
        val screen = Robolectric.buildActivity(FormatOrderActivity::class.java, opened).setup().get()
        settle(20)
        val list = screen.allFragments().filterIsInstance<FormatOrder>().single().recyclerView
        fun rows() = (0 until list.childCount).map { list.getChildAt(it) }.filter { screen.canReach(it) }.sortedBy { it.top }
            .map { it.findViewById<TextView>(R.id.tvName).text.toString() }
        assertEquals(formats, rows())

        // The user drags Business Cards by its handle, inside the window, one row down, below Flyers.
        val row = (0 until list.childCount).map { list.getChildAt(it) }.single { it.findViewById<TextView>(R.id.tvName).text.toString() == "Business Cards" }
        val handle = row.findViewById<View>(R.id.ivDragHandle)
        assertTrue(screen.canReach(handle))
        val at = IntArray(2).also { handle.getLocationInWindow(it) }
        val x = at[0] + handle.width / 2f
        var y = at[1] + handle.height / 2f
        val down = SystemClock.uptimeMillis()
        fun touch(action: Int) {
            screen.window.decorView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        touch(MotionEvent.ACTION_DOWN)
        repeat(3) { y += row.height * 0.35f; touch(MotionEvent.ACTION_MOVE) }
        touch(MotionEvent.ACTION_UP)
        settle(20)
        val order = listOf("Flyers", "Business Cards", "Social Media", "Posters")
        assertEquals(order, rows())

        // Back on the Create tab, its tabs follow the new order.
        screen.finish()
        shadowOf(main).receiveResult(opened, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        settle(30)
        assertEquals(order, tabTexts().filter { it in formats })
    }

    /**
     * In the format order, Business Cards' expand button shows its format under it; the section's box tapped, and the
     * same button tapped again to close it, the list shows the same rows as before each time.
     */
    @Test
    fun aSectionOpenedTickedAndClosedInTheFormatOrderKeepsItsRows() {
        val (screen, order) = formatOrderFromTheCreateTab("jobs-g6e@example.com")
        val list = order.recyclerView
        fun tapInBusinessCards(id: Int) {
            val view = list.row("Business Cards").findViewById<View>(id)
            assertTrue(screen.canReach(view))
            view.performClick()
            settle(10)
        }
        fun assertShown(expected: List<String>) {
            assertEquals(order.headerCount + order.items.size, list.adapter!!.itemCount)
            assertEquals(expected, list.rowNames())
        }
        val sections = list.rowNames()
        assertEquals(listOf("Business Cards", "Flyers", "Social Media"), sections.take(3))

        // Opened, its format shows under it, above the next sections.
        tapInBusinessCards(R.id.bExpand)
        val opened = list.rowNames()
        assertTrue(opened.toString(), opened[1] !in sections && opened.subList(2, 4) == listOf("Flyers", "Social Media"))
        // Its box tapped, the rows stay; closed, the sections show as before.
        tapInBusinessCards(R.id.cbActive)
        assertShown(opened)
        tapInBusinessCards(R.id.bExpand)
        assertShown(sections)
    }

    /**
     * In the format order, with Flyers open, Business Cards dragged by its handle below Flyers and its format; Flyers'
     * expand button tapped again closes it, and the list shows each section once, in the new order.
     */
    @Test
    fun aSectionDraggedPastTheOpenSectionLeavesItOpenAndItClosesToTheNewOrder() {
        val (screen, order) = formatOrderFromTheCreateTab("jobs-g6d@example.com")
        val list = order.recyclerView
        fun tapFlyersExpand() {
            val view = list.row("Flyers").findViewById<View>(R.id.bExpand)
            assertTrue(screen.canReach(view))
            view.performClick()
            settle(10)
        }
        val sections = list.rowNames()
        assertEquals(listOf("Business Cards", "Flyers", "Social Media"), sections.take(3))
        tapFlyersExpand()
        val opened = list.rowNames()
        assertTrue(opened.toString(), opened[2] !in sections && opened[3] == "Social Media")

        // The user drags Business Cards by its handle, inside the window, down below Flyers and its format.
        val cards = list.row("Business Cards")
        val handle = cards.findViewById<View>(R.id.ivDragHandle)
        assertTrue(screen.canReach(handle))
        val at = IntArray(2).also { handle.getLocationInWindow(it) }
        val x = at[0] + handle.width / 2f
        var y = at[1] + handle.height / 2f
        val drop = (list.rowsShown()[2].bottom - cards.bottom) * 1.1f
        val down = SystemClock.uptimeMillis()
        fun touch(action: Int) {
            screen.window.decorView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        touch(MotionEvent.ACTION_DOWN)
        repeat(6) { y += drop / 6; touch(MotionEvent.ACTION_MOVE) }
        touch(MotionEvent.ACTION_UP)
        settle(20)
        assertEquals(listOf("Flyers", opened[2], "Business Cards", "Social Media"), list.rowNames().take(4))

        // Flyers closed again, the sections show each once, Flyers first.
        tapFlyersExpand()
        assertEquals(order.headerCount + order.items.size, list.adapter!!.itemCount)
        assertEquals(listOf("Flyers", "Business Cards") + sections.drop(2), list.rowNames())
    }

    /** A new user opens the format order from the Create tab: Create new in the main screen, then its settings icon (the first tab). */
    private fun formatOrderFromTheCreateTab(email: String): Pair<FormatOrderActivity, FormatOrder> {
        startAppServices()
        SignedInUser.signUp(email = email)
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(landing).nextStartedActivity).setup().get()
        settle(30)
        main.clickText("Create new")
        settle(40)
        val settings = (main.currentScreen() as Create).tabLayout!!.getTabAt(0)!!.view
        assertTrue(main.canReach(settings))
        settings.performClick()
        settle(20)
        val screen = Robolectric.buildActivity(FormatOrderActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        settle(20)
        return screen to screen.allFragments().filterIsInstance<FormatOrder>().single()
    }

    /** A new user's main screen opened on the Create tab. */
    private fun createTabOf(email: String): MainActivity {
        SignedInUser.signUp(email = email)
        val intent = DrawerItem.CREATE.intent().setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { settle(30) }
    }

    /** A new user picks Create new in the drawer and taps the Create tab's All tab; its list of template rows. */
    private fun allPageFromTheDrawer(email: String): Pair<MainActivity, RecyclerView> {
        SignedInUser.signUp(email = email)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        main.pickInDrawer(DrawerItem.CREATE)
        settle(30)
        val create = main.currentScreen() as Create
        val page = create.pages.indexOf(Screen.ALL_TEMPLATES)
        val tab = create.tabLayout!!.getTabAt(page)!!.view
        assertTrue("the All tab is out of reach", main.canReach(tab))
        tab.performClick()
        settle(30)
        return main to (create.pageFragments[page] as AllTemplates).recyclerView
    }

    /** The format order's rows inside the list, top first; their names; the one named [name]. */
    private fun RecyclerView.rowsShown() = (0 until childCount).map { getChildAt(it) }.sortedBy { it.top }
    private fun RecyclerView.rowNames() = rowsShown().map { it.findViewById<TextView>(R.id.tvName).text.toString() }
    private fun RecyclerView.row(name: String) = rowsShown().single { it.findViewById<TextView>(R.id.tvName).text.toString() == name }

    /**
     * Scrolls the list from its top down, as the user scrolls, until [seen] says so for the template rows inside the
     * window, or the list ends.
     */
    private fun MainActivity.scrollRows(list: RecyclerView, seen: (List<TemplatesOverview.TemplateSectionViewHolder>) -> Boolean) {
        list.scrollToPosition(0)
        settle(2)
        while (!seen((0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }
                .filterIsInstance<TemplatesOverview.TemplateSectionViewHolder>().filter { canReach(it.itemView) }) && list.canScrollVertically(1)) {
            list.scrollBy(0, list.height / 2)
            settle(2)
        }
    }

    /** The template rows the user sees, each as it shows inside the window. */
    private fun MainActivity.shownRows(list: RecyclerView) = sortedMapOf<Int, TemplatesOverview.TemplateSectionViewHolder>().also { rows ->
        scrollRows(list) { shown -> shown.forEach { rows.putIfAbsent(it.bindingAdapterPosition, it) }; false }
    }.values.toList()

    /** The row of [title], the list scrolled to it, inside the window. */
    private fun MainActivity.shownRow(list: RecyclerView, title: String): TemplatesOverview.TemplateSectionViewHolder {
        var row: TemplatesOverview.TemplateSectionViewHolder? = null
        scrollRows(list) { shown -> shown.firstOrNull { it.section?.title == title }?.also { row = it } != null }
        return row ?: throw AssertionError("the $title row is out of reach (list ${list.width}x${list.height})")
    }

    @Test
    fun theCreateTabsAllPageListsEachRowsTemplatesAndOneOpensANewDesign() {
        val (main, list) = allPageFromTheDrawer("jobs-g6a@example.com")
        val rows = main.shownRows(list)

        // Each collection's row lists its templates.
        val shown = rows.map { it.section?.title to it.section?.items?.size }
        assertEquals(shown.toString(), listOf("Business Cards", "Flyers", "Social Media", "Posters"), rows.map { it.section?.title })
        assertTrue(shown.toString(), rows.all { row -> row.section!!.items.any { it is DesignTemplate } })

        // A tap on the first flyer template opens the editor on a new design made from it.
        val flyers = main.shownRow(list, "Flyers")
        val template = flyers.section!!.items.first() as DesignTemplate
        val first = flyers.carousel.findViewHolderForAdapterPosition(0)!!.itemView
        assertTrue("the first flyer ${first.width}x${first.height} is out of reach", main.canReach(first))
        first.performClick()
        settle(30)
        val editor = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component?.className == DesignEditorActivity::class.java.name }
        assertEquals(template.name, JSONObject(editor.getStringExtra("argProject")!!).getString("title"))
    }

    @Test
    fun theCreateTabsAllPageRowsShowTheirTemplatesPictures() {
        val (main, list) = allPageFromTheDrawer("jobs-g6pic@example.com")

        // As the user scrolls the All page, each row's first template cell inside the window shows a picture (shown, of
        // a size, inside the window) drawn from the server's image of its template.
        val pictures = sortedMapOf<String, String>()
        main.scrollRows(list) { shown ->
            for (row in shown) {
                val cell = (0 until row.carousel.childCount).map { row.carousel.getChildAt(it) }
                    .filter { row.carousel.getChildViewHolder(it) is TemplateSection.TemplatePreviewViewHolder }.minByOrNull { it.left }
                if (cell == null || !main.canReach(cell)) continue
                val images = cell.allViews.filterIsInstance<ImageView>().toList()
                // The picture loads in the background: it is waited for, within a bound, as the user would.
                var rounds = 0
                while (images.none { main.canReach(it) && it.drawable is BitmapDrawable } && rounds++ < 50) settle(1)
                pictures[row.section?.title.orEmpty()] = if (images.any { main.canReach(it) && it.drawable is BitmapDrawable }) "picture"
                    else "cell ${cell.width}x${cell.height}: " + images.map { "${it.width}x${it.height} shown=${it.isShown} ${it.drawable?.javaClass?.simpleName}" }
            }
            false
        }
        assertEquals(pictures.toString(), listOf("Business Cards", "Flyers", "Posters", "Social Media"), pictures.keys.toList())
        assertTrue(pictures.toString(), pictures.values.all { it == "picture" })
    }

    @Test
    fun aRowsSeeAllListsTheTemplatesOfItsFormat() {
        val (main, list) = allPageFromTheDrawer("jobs-g6s2@example.com")

        // See all of the Flyers row opens the collection's formats, whose page lists the flyer templates the server holds.
        val seeAll = main.shownRow(list, "Flyers").itemView.findViewById<View>(R.id.bSeeAll)
        assertTrue("See all is out of reach", main.canReach(seeAll))
        seeAll.performClick()
        settle(30)
        val formats = main.supportFragmentManager.findFragmentById(R.id.container) as Formats
        val grid = formats.pageFragments[0] as Templates
        assertEquals(listOf("Grand Opening Flyer", "Event Flyer"), grid.items.filterIsInstance<DesignTemplate>().map { it.name })

        // Back on the Create tab, the All page's rows list their templates again, and so does the Business Cards tab.
        @Suppress("DEPRECATION") main.onBackPressed()
        settle(30)
        val create = main.currentScreen() as Create
        val all = (create.pageFragments[create.pages.indexOf(Screen.ALL_TEMPLATES)] as AllTemplates).recyclerView
        val rows = main.shownRows(all).map { it.section?.title to it.section?.items?.count { item -> item is DesignTemplate } }
        assertEquals(rows.toString(), listOf("Business Cards", "Flyers", "Social Media", "Posters"), rows.map { it.first })
        assertTrue(rows.toString(), rows.all { it.second!! > 0 })
        val cards = (0 until create.tabLayout!!.tabCount).map { create.tabLayout!!.getTabAt(it)!!.view }.single { it.tab?.text == "Business Cards" }
        assertTrue("the Business Cards tab is out of reach", main.canReach(cards))
        cards.performClick()
        settle(30)
        // The pager's slide to the tapped tab's page runs in the next drawn frames (Robolectric draws none).
        repeat(2) { main.window.decorView.run { draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))) }; settle(1) }
        val cardsGrid = (create.pageFragments[create.selectedPage] as Formats).let { it.pageFragments[it.selectedPage] as Templates }
        // The Business Cards grid shows its template cells inside the window (most of a cell at least).
        val cells = (0 until cardsGrid.recyclerView.childCount).map { cardsGrid.recyclerView.getChildAt(it) }
            .filter { cardsGrid.items[cardsGrid.recyclerView.getChildAdapterPosition(it)] is DesignTemplate }
        val shown = cells.map { cell -> Rect().also { if (!cell.isShown || !cell.getGlobalVisibleRect(it)) it.setEmpty() } to cell.height }
        assertTrue("cells (shown, height)=$shown, items ${cardsGrid.items}", shown.any { (rect, height) -> height > 0 && rect.height() >= height / 2 })

        // A template cell shows its picture, drawn from the server's image (not the broken-image mark).
        val covers = cells.filter { it.isShown }.map { it.findViewById<ImageView>(R.id.ivCover).drawable }
        assertTrue("covers $covers", covers.any { it is BitmapDrawable })
    }

    @Test
    fun theCreateTabsAutoCreateOpensTheAutomationOfTheShownCollection() {
        val main = createTabOf("jobs-g6ac@example.com")

        // On the Create tab the user picks the Flyers collection: Auto-create shows for it.
        val create = main.currentScreen() as Create
        val flyers = create.visibleFormats.single { it.name == "Flyers" }
        create.select(create.visibleFormats.indexOf(flyers) + create.headerCount, false)
        settle()
        val autoCreate = create.automationActionView!!
        assertTrue(autoCreate.isShown)

        // A tap on it shows the automation's intro (the first time), whose Try now opens the collection's automation.
        autoCreate.performClick()
        settle()
        main.supportFragmentManager.fragments.filterIsInstance<TemplateAutomationIntro>().single().tryNowButton.performClick()
        settle()
        val automation = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component?.className == TemplateAutomationActivity::class.java.name }
        assertEquals(flyers.id, automation.getLongExtra("argCampaignId", 0L))
    }
}
