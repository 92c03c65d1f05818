package com.dorderio.app.jobs

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import com.dorderio.app.LandingActivity
import com.dorderio.app.Screen
import com.dorderio.app.activity.SetupBrandKitActivity
import com.dorderio.app.activity.main.ColorPickerActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitColors
import com.dorderio.app.fragments.library.BrandKitTexts
import com.dorderio.app.fragments.library.BrandKitVideos
import com.dorderio.app.fragments.library.fetchAssets
import com.dorderio.app.fragments.editor.VideoPartOrder
import com.dorderio.app.model.VideoPart
import org.json.JSONArray
import org.robolectric.shadows.ShadowDialog
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.fragments.library.BrandKitFields
import com.dorderio.app.model.BrandKitField
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.fragment.ScreenFragment
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Dorderio
import com.dorderio.app.fragments.library.BrandAssets
import com.dorderio.app.fragments.library.BrandKit
import com.dorderio.app.utilities.currentCompanyIdString
import com.dorderio.app.widget.GoogleFontPicker
import com.dorderio.app.network.FirestarterK
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import stubs.server.BackendServer

@RunWith(RobolectricTestRunner::class)
class BrandKitTest {
    @After
    fun tearDown() {
        DataSource.reset()
        TestBackend.stop()
    }

    /** Job 22: the brand kit's fields list the user's details from the server; using one needs the paid plan. */
    @Test
    fun brandKitFieldsListTheUsersDetailsAndAskAnUnpaidUserToUpgrade() {
        TestBackend.start()
        SignedInUser.signUp(firstName = "Dana")
        startAppServices()
        val app = RuntimeEnvironment.getApplication()
        // The brand kit's fields screen in the app's screen container
        val intent = Screen.BRAND_KIT_FIELDS.intent.setClass(app, ContainerActivity::class.java)
        val activity = Robolectric.buildActivity(ContainerActivity::class.java, intent).setup().get()
        settle()
        val fields = activity.supportFragmentManager.findFragmentById(R.id.container) as BrandKitFields
        val position = fields.items.indexOf(BrandKitField.FIRST_NAME)
        assertTrue("listed: ${fields.items}", position >= 0)

        // Tapping the first name to use it in a design: the row's click handler (the list lays out no rows here, since
        // fragment_list's plain divider view takes the list's height)
        fields.onItemClick(fields.recyclerView, position)
        settle()
        assertEquals(activity.getString(R.string.upgrade_now_to_unlock_brand_kit), ShadowToast.getTextOfLatestToast())
        assertEquals(UpgradeActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
    }

    /** The brand kit setup's library step: "Colors" opens the brand kit's colours. */
    @Test
    fun brandKitLibraryStepOpensTheColors() {
        TestBackend.start()
        SignedInUser.signUp()
        val app = RuntimeEnvironment.getApplication()
        val intent = Screen.BRAND_KIT_LIBRARY.intent.setClass(app, ContainerActivity::class.java)
        val activity = Robolectric.buildActivity(ContainerActivity::class.java, intent).setup().get()
        settle()
        activity.clickText(app.getString(R.string.colors))
        settle()
        assertEquals(Screen.BRAND_KIT_COLORS, (activity.supportFragmentManager.findFragmentById(R.id.container) as ScreenFragment).screen)
    }

    /**
     * A subscriber with two fonts in the brand kit starts the app from the launcher and taps the bottom bar's Brand kit
     * tab inside the window: its first page, Brand kit, lists a font in a row inside the window, and the page's add
     * button, tapped there, opens the font sources (the Google font picker), where a font searched (the first time while
     * the font list still loads) and tapped inside the window is added to the brand kit and listed on the page once; a
     * family already in the kit, picked there, stays listed once.
     */
    @Test
    fun brandKitTabListsTheUsersFontAndAFontPickedInItsFontPickerIsAdded() {
        TestBackend.start()
        TestBackend.serveStaticHost()
        SignedInUser.signUp()
        TestPlayStore.buyYearlyPlan()
        startAppServices()
        runBlocking { Dorderio.sharedConfigRepository.fetchConfig(false) }
        // Test setup: two fonts in the user's brand kit library on the backend stand-in, the second one a family the web
        // fonts API lists.
        val library = "brand/companies/${currentCompanyIdString()}/library/fonts"
        for ((family, file) in listOf("Lobster" to "Lobster-regular.ttf", "Cutive Mono" to "CutiveMono.ttf"))
            SignedInUser.call("POST", library, JSONObject().put("type", "font").put("data", JSONObject().put("family", family)
                .put("sources", JSONArray().put(JSONObject().put("source", "http://localhost/$file").put("variant", "regular").put("type", "ttf")))))
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(landing).nextStartedActivity).setup().get()
        settle()
        val tab = ArrayList<View>().also { main.bottomNavigation.findViewsWithText(it, main.getString(R.string.brand_kit), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single()
        assertTrue("the Brand kit tab ${tab.width}x${tab.height} is out of reach", main.canReach(tab))
        tab.performClick()
        settle()

        // The tab's first page, Brand kit, shows the user's font in a row inside the window.
        val pages = (main.currentScreen() as BrandAssets).tabLayout!!
        assertEquals(main.getString(R.string.brand_kit), pages.getTabAt(pages.selectedTabPosition)!!.text.toString())
        val page = main.allFragments().filterIsInstance<BrandKit>().single()
        fun rows() = page.recyclerView.let { list -> (0 until list.childCount).map { list.getChildAt(it) } }
        val font = rows().mapNotNull { it.findViewById<TextView>(R.id.tvFontFamily) }.singleOrNull { it.text.toString() == "Lobster" }
        assertTrue("rows: ${main.visibleTexts()}", font != null && main.canReach(font))

        // Adding a font: the page's add button, tapped inside the window, opens the font sources, where the user types
        // part of a family's name in the search and taps the family found, inside the window. The first time, the web
        // fonts API answers only once the search is typed (TestBackend.stop puts the app's client back).
        val typed = CountDownLatch(1)
        FirestarterK.client = FirestarterK.client.newBuilder().addInterceptor { chain ->
            if ("webfonts/v1" in chain.request().url.encodedPath) typed.await()
            chain.proceed(chain.request())
        }.build()
        fun pickInTheFontPicker(search: String, family: String) {
            val add = rows().firstNotNullOf { it.findViewById<View>(R.id.bAdd) }
            assertTrue("the add button ${add.width}x${add.height} is out of reach", main.canReach(add))
            assertTrue(main.allFragments().none { it is GoogleFontPicker })
            add.performClick()
            settle()
            val picker = main.allFragments().filterIsInstance<GoogleFontPicker>().singleOrNull()
            assertTrue("shown: ${main.allFragments()}", picker != null && picker.dialog!!.isShowing)
            fun inPicker(view: View) = IntArray(2).also { view.getLocationOnScreen(it) }.let { at ->
                view.isShown && view.width > 0 && view.height > 0 && at[0] >= 0 && at[1] >= 0 && at[1] + view.height <= main.window.decorView.height
            }
            val searchBox = picker!!.requireView().findViewById<EditText>(R.id.etSearch)
            assertTrue("the font search ${searchBox.width}x${searchBox.height} is out of reach", inPicker(searchBox))
            searchBox.setText(search)
            typed.countDown()
            repeat(100) { if (picker.recyclerView.childCount == 0) settle(1) }
            settle()
            val found = picker.recyclerView.let { list -> (0 until list.childCount).map { list.getChildAt(it) } }
                .singleOrNull { it.findViewById<TextView>(R.id.tvName)?.text?.toString() == family }
            assertTrue("found: ${picker.items.map { it.displayVariant }}", found != null && inPicker(found))
            found!!.performClick()
            settle()
        }
        pickInTheFontPicker("Arbutus", "Arbutus Slab")

        // The font is in the brand kit on the server, and the page lists it in a row inside the window.
        assertTrue(SignedInUser.call("GET", library).contains("\"Arbutus Slab\""))
        val added = rows().mapNotNull { it.findViewById<TextView>(R.id.tvFontFamily) }.singleOrNull { it.text.toString() == "Arbutus Slab" }
        assertTrue("rows: ${main.visibleTexts()}", added != null && main.canReach(added))
        // The row shows the family in its own typeface, made from the font file the web fonts API pointed at.
        assertTrue("no typeface; requests: ${BackendServer.requests().filter { "webfonts" in it }}", added!!.typeface != null)

        // A family already in the kit, picked there (twice), stays listed once on the page, also once the page lists the
        // next family added.
        fun listed(family: String) = rows().mapNotNull { it.findViewById<TextView>(R.id.tvFontFamily) }.filter { it.text.toString() == family }
        repeat(2) {
            pickInTheFontPicker("Cutive", "Cutive Mono")
            assertTrue("rows: ${main.visibleTexts()}", listed("Cutive Mono").size == 1 && main.canReach(listed("Cutive Mono").single()))
        }
        pickInTheFontPicker("Coming", "Coming Soon")
        assertEquals(main.visibleTexts().toString(), listOf(1, 1), listOf(listed("Coming Soon").size, listed("Cutive Mono").size))
    }

    /**
     * A paid user, in the brand kit setup the purchase opens (Next x3, Colors), adds a palette "Bakery" and then a colour
     * to it from the colour picker its add button opens: both are stored on the server, and the palette row shows its
     * name with the colour under it.
     */
    @Test
    fun aPaletteAddedInTheBrandKitSetupTakesAColourFromThePicker() {
        val (setup, colors) = colorsOfTheBrandKitSetup("jobs-brand-kit-palette@example.com")
        fun shown(id: Int) = (0 until colors.recyclerView.childCount).mapNotNull { colors.recyclerView.getChildAt(it).findViewById<View>(id) }

        // Add palette, "Bakery", OK: the palette is stored on the server.
        assertEquals(0, JSONArray(SignedInUser.call("GET", BrandKitAssetType.PALETTE.urlPath(true))).length())
        setup.addPalette(colors, "Bakery")
        val palettes = JSONArray(SignedInUser.call("GET", BrandKitAssetType.PALETTE.urlPath(true)))
        assertEquals(palettes.toString(), "Bakery", palettes.getJSONObject(0).getJSONObject("data").getString("name"))
        assertEquals(0, palettes.getJSONObject(0).getJSONObject("data").getJSONArray("colors").length())

        // The palette's row shows its name and its add button, which opens the colour picker; a colour typed there and
        // picked with Done is added to the palette.
        assertTrue(shown(R.id.tvName).any { it is TextView && it.text.toString() == "Bakery" && setup.canReach(it) })
        shown(R.id.bAdd).single { setup.canReach(it) }.performClick()
        val pickerIntent = shadowOf(setup).nextStartedActivity
        assertEquals(ColorPickerActivity::class.java.name, pickerIntent?.component?.className)
        val picker = Robolectric.buildActivity(ColorPickerActivity::class.java, pickerIntent).setup().get()
        settle()
        val tabs = picker.tabLayout!!
        val custom = (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.single { it.text.toString() == picker.getString(R.string.custom) }.view
        assertTrue("the Custom tab is out of reach", picker.canReach(custom))
        custom.performClick()
        // The pager's slide to the page runs its course: the host draws no frames here, so it runs each frame's scroll step.
        repeat(10) { settle(1); picker.pager.computeScroll() }
        assertTrue(picker.canReach(picker.findViewById(R.id.etHex)))
        picker.findViewById<TextView>(R.id.etHex).text = "FF8800"
        settle()
        picker.tapInReach(R.id.bPick)
        assertTrue(picker.isFinishing)
        shadowOf(setup).receiveResult(pickerIntent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        settle()

        // The colour is stored in the palette on the server, and shown in reach under the palette's name.
        val orange = Color.rgb(0xFF, 0x88, 0x00)
        val bakery = JSONArray(SignedInUser.call("GET", BrandKitAssetType.PALETTE.urlPath(true))).getJSONObject(0).getJSONObject("data")
        assertEquals(bakery.toString(), 0xFF8800, bakery.getJSONArray("colors").getJSONObject(0).getJSONObject("data").getInt("color_code"))
        assertTrue(shown(R.id.cvCircle).any { (it as CardView).cardBackgroundColor.defaultColor == orange && setup.canReach(it) })
    }

    /** A paid user's brand kit setup, opened by the purchase from the launcher's main screen, on its Colors (Next x3, Colors). */
    private fun colorsOfTheBrandKitSetup(email: String): Pair<SetupBrandKitActivity, BrandKitColors> {
        TestBackend.start()
        SignedInUser.signUp(email = email)
        startAppServices()
        val app = RuntimeEnvironment.getApplication()
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(landing).nextStartedActivity).setup()
        settle()
        // What the main screen's start opened is left aside; the user buys the yearly plan, and the brand kit setup opens.
        generateSequence { shadowOf(app).nextStartedActivity }.toList()
        TestPlayStore.buyYearlyPlan()
        val setupIntent = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == SetupBrandKitActivity::class.java.name }
        val setup = Robolectric.buildActivity(SetupBrandKitActivity::class.java, setupIntent).setup().get()
        settle()
        repeat(3) { setup.tapInReach(R.id.bNext); settle() }
        setup.tapInReach(R.id.bAddColors)
        settle()
        return setup to setup.supportFragmentManager.findFragmentById(R.id.container) as BrandKitColors
    }

    /** Add palette tapped inside the window, [name] typed, OK. */
    private fun SetupBrandKitActivity.addPalette(colors: BrandKitColors, name: String) {
        (0 until colors.recyclerView.childCount).mapNotNull { colors.recyclerView.getChildAt(it).findViewById<View>(R.id.bAddPalette) }.single { canReach(it) }.performClick()
        settle()
        answerTheInputDialog(name)
    }

    /**
     * In the brand kit setup's Colors, six loose colours added one after the other (each as the colour picker hands it
     * back) are each shown once, and so are the five left when one of them is removed.
     */
    @Test
    fun aSixthLooseColourAndARemovedOneLeaveEachColourShownOnce() {
        val (setup, colors) = colorsOfTheBrandKitSetup("jobs-brand-kit-loose-colors@example.com")
        // The loose colours are loaded, as the brand kit page's colours row loads them, and the list shows them.
        runBlocking { Dorderio.repository.fetchAssets(colors.brandKitContext, BrandKitAssetType.COLOR, setup) }
        colors.refreshFromCache()
        settle()
        fun assertShown(expected: List<Int>) {
            assertEquals(colors.headerCount + colors.items.size, colors.recyclerView.adapter!!.itemCount)
            val circles = (0 until colors.recyclerView.childCount).mapNotNull { colors.recyclerView.getChildAt(it).findViewById<CardView>(R.id.cvCircle) }
            assertEquals(expected.sorted(), circles.filter { setup.canReach(it) }.map { it.cardBackgroundColor.defaultColor }.sorted())
        }

        val picked = listOf(Color.rgb(0xE5, 0x39, 0x35), Color.rgb(0x1E, 0x88, 0xE5), Color.rgb(0x43, 0xA0, 0x47),
            Color.rgb(0xFD, 0xD8, 0x35), Color.rgb(0x8E, 0x24, 0xAA), Color.rgb(0xFF, 0x88, 0x00))
        // Each colour: the add action opens the colour picker, which hands the colour back.
        for (color in picked) {
            colors.onAddClick()
            shadowOf(setup).receiveResult(shadowOf(setup).nextStartedActivity, Activity.RESULT_OK, Intent().putExtra("item", color))
            settle()
        }
        assertShown(picked)

        // The newest one removed from the list, five remain.
        colors.remove(colors.items.first { it.getColorInt() == picked.last() })
        settle()
        assertShown(picked.dropLast(1))
    }

    /** Two palettes added one after the other in the brand kit setup's Colors are both listed. */
    @Test
    fun twoPalettesAddedOneAfterTheOtherAreBothListed() {
        val (setup, colors) = colorsOfTheBrandKitSetup("jobs-brand-kit-palettes@example.com")
        fun names() = (0 until colors.recyclerView.childCount).mapNotNull { colors.recyclerView.getChildAt(it).findViewById<TextView>(R.id.tvName) }
            .filter { setup.canReach(it) }.map { it.text.toString() }
        setup.addPalette(colors, "Bakery")
        assertTrue(names().toString(), "Bakery" in names())
        setup.addPalette(colors, "Cafe")
        assertTrue(names().toString(), "Bakery" in names() && "Cafe" in names())
    }

    /**
     * A subscriber's brand kit holds a text "Fresh Bread Daily" styled Roboto 40, orange, underlined (test setup). From
     * the launcher, the brand kit's Text page: the text's row menu (tapped inside the window), Edit, a new text typed,
     * OK: the stored text takes the new words and keeps its name and style; a second edit goes to the same text.
     */
    @Test
    fun aBrandKitTextEditedOnTheTextPageKeepsItsStyle() {
        TestBackend.start()
        SignedInUser.signUp(email = "jobs-brand-kit-texts@example.com")
        TestPlayStore.buyYearlyPlan()
        startAppServices()
        val library = "brand/companies/${currentCompanyIdString()}/library/texts"
        val style = JSONObject().put("size", 40).put("family", "Roboto").put("color_code", 0xFF8800).put("weight", 400)
            .put("italic", false).put("underline", true)
        SignedInUser.call("POST", library, JSONObject().put("data", JSONObject(style.toString()).put("name", "Slogan").put("default_content", "Fresh Bread Daily")))
        val (main, texts) = brandKitPageFromTheLauncher(R.string.text, BrandKitTexts::class.java)

        fun editTo(content: String, shown: String) {
            val row = (0 until texts.recyclerView.childCount).map { texts.recyclerView.getChildAt(it) }
                .singleOrNull { it.findViewById<TextView>(R.id.tvContent)?.text?.toString() == shown }
            assertTrue("no \"$shown\" among ${main.visibleTexts()}", row != null)
            val more = row!!.findViewById<View>(R.id.bMore)
            assertTrue("the row's menu button is out of reach", main.canReach(more))
            more.performClick()
            val menu = shownPopupList()
            val edit = (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as android.view.MenuItem).title.toString() == main.getString(R.string.edit) }
            menu.performItemClick(menu.adapter.getView(edit, null, menu), edit, menu.adapter.getItemId(edit))
            settle()
            answerTheInputDialog(content)
        }
        fun stored() = JSONArray(SignedInUser.call("GET", library)).let { list -> (0 until list.length()).map { list.getJSONObject(it) } }

        editTo("Warm Rolls Daily", "Fresh Bread Daily")
        val text = stored().single().getJSONObject("data")
        assertEquals("Warm Rolls Daily", text.getString("default_content"))
        for (k in style.keys()) assertEquals("$k of $text", style.get(k).toString(), text.get(k).toString().removeSuffix(".0"))
        assertEquals("Slogan", text.optString("name"))

        // A second edit of the same row changes the same stored text.
        editTo("Cakes To Order", "Warm Rolls Daily")
        val again = stored().single().getJSONObject("data")
        assertEquals(again.toString(), "Cakes To Order", again.getString("default_content"))
        assertEquals("40", again.get("size").toString().removeSuffix(".0"))
    }

    /**
     * A subscriber opens the brand kit's Videos from the launcher; its add cell, tapped inside the window,
     * offers the video part options, whose Video opens the video picker; a clip tapped in its Gallery becomes a video
     * part of a new project, and the question's Edit opens the video editor on that project with the clip as its part.
     */
    @Test
    fun aClipPickedFromTheVideosAddCellIsEditedAsAVideo() {
        TestBackend.start()
        SignedInUser.signUp(email = "jobs-brand-kit-videos@example.com")
        TestPlayStore.buyYearlyPlan()
        startAppServices()
        val app = RuntimeEnvironment.getApplication()
        val clip = deviceClip(app)
        DeviceMediaStore.videoPath = clip.path
        Robolectric.setupContentProvider(DeviceMediaStore::class.java, MediaStore.AUTHORITY)
        val (main, videos) = brandKitPageFromTheLauncher(R.string.videos, BrandKitVideos::class.java)
        val add = (0 until videos.recyclerView.childCount).map { videos.recyclerView.getChildAt(it) }
            .singleOrNull { (it as? TextView)?.text?.toString() == main.getString(R.string.add_video) }
        assertTrue("no add cell among ${main.visibleTexts()}", add != null)
        assertTrue("the add cell ${add!!.width}x${add.height} is out of reach", main.canReach(add))
        add.performClick()
        settle()
        ShadowDialog.getLatestDialog().clickText(main.getString(R.string.video))
        settle()
        pickInThePicker(main, "Gallery", clip)
        val question = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(main.getString(R.string.edit_your_videos_for_free_using_our_video_editor), question.findViewById<TextView>(android.R.id.message)?.text.toString())
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        val editor = Robolectric.buildActivity(ContainerActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        settle()
        val parts = editor.supportFragmentManager.fragments.filterIsInstance<VideoPartOrder>().single()
        assertEquals(listOf(VideoPart.Type.VIDEO to clip.path), parts.project.parts.map { it.type to it.file?.path })
        assertTrue(parts.recyclerView.childCount > 0 && editor.canReach(parts.recyclerView.getChildAt(0)))
    }
}
