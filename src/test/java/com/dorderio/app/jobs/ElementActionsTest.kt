package com.dorderio.app.jobs

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.widget.CompoundButton
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.activity.main.ExportActivity
import com.stripe.android.model.PaymentMethod
import com.stripe.android.paymentsheet.PaymentSheet
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import android.graphics.BitmapFactory
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.fragments.editor.DevicePhotoPicker
import com.dorderio.app.fragments.editor.ElementPickerFragment
import com.dorderio.app.fragments.editor.OnlineElementPicker
import com.dorderio.app.fragments.editor.ShapePicker
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.fragments.editor.FontPicker
import com.dorderio.app.fragments.create.OnlinePhotoPicker
import com.dorderio.app.fragments.editor.PullOutColorPicker
import com.dorderio.app.fragments.editor.PullOutFontPicker
import com.dorderio.app.fragments.editor.PullOutTextEditor
import com.dorderio.app.fragments.editor.PullOutPhotoPicker
import com.dorderio.app.fragments.editor.PullOutMediaLicensePayment
import com.dorderio.app.fragments.library.BrandKitTexts
import com.dorderio.core.base.colorToHex
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.activity.PhotoPickerActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.utilities.CropImageActivity
import com.dorderio.app.utilities.editor.EditorWebViewer
import com.dorderio.app.utilities.projectFrom
import com.dorderio.app.widget.LanguagePicker
import com.dorderio.core.util.languageName
import com.dorderio.businesscards.R
import kotlinx.coroutines.runBlocking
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import stubs.server.BackendServer
import java.io.File
import java.net.URL

/**
 * The design editor shows the actions of the selected element; a tap runs one (AI write asks the AI service, Translate
 * asks for a language and then translates the text).
 */
@RunWith(RobolectricTestRunner::class)
class ElementActionsTest {
    @Before
    fun setUp() {
        runCatching { WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build()) }
        TestBackend.start()
    }

    /** The editor a test opened, closed after it so that it takes no later test's events. */
    private var opened: org.robolectric.android.controller.ActivityController<DesignEditorActivity>? = null

    @After
    fun tearDown() {
        opened?.pause()?.stop()?.destroy()
        PaymentSheet.testConfirmation = null
        TestBackend.stop()
    }

    /**
     * A new design of an unpaid user, opened as My Projects opens one with the config the app's start loads; the web
     * editor answers as its page does (see EditorTopBarTest): loaded, its restrictions, its save reporting the page's
     * text and photo (a stock picture) and the user's tap selecting the text.
     */
    private fun editorWithTextSelected(buysCredits: Boolean = false): DesignEditorActivity {
        val session = SignedInUser.signUp(email = "jobs-actions@example.com", firstName = "Dana")
        if (buysCredits) TestPlayStore.buyCreditPack()
        runBlocking { Dorderio.sharedConfigRepository.fetchConfig(false) }
        val size = JSONObject().put("width", 1080).put("height", 1080).put("unit", "px")
        val design = JSONObject(SignedInUser.call("POST", "brand/companies/${session.get("user_id")}/designs", JSONObject().put("custom_format", size)))
        val intent = Intent(RuntimeEnvironment.getApplication(), DesignEditorActivity::class.java).putExtra("argProject", projectFrom(design)!!.toJson())
        val editor = Robolectric.buildActivity(DesignEditorActivity::class.java, intent).setup().also { opened = it }.get()
        idle()
        val (_, page) = editor.answerAsLoaded()
        page.saveReportingTheElements()
        page.trigger(JSONObject().put("cmd", "selection").put("params", JSONArray().put("el-text")).toString())
        idle()
        return editor
    }

    /** The page's save, reporting its text, photo (a stock picture, [photoLocked] or not) and icon as the web editor does. */
    private fun EditorWebViewer.JavascriptBridge.saveReportingTheElements(photoLocked: Boolean = false, photo: String = "ph-lake") {
        val text = JSONObject().put("id", "el-text").put("type", "text").put("content", "Grand Opening")
            .put("font", JSONObject().put("family", "Roboto").put("size", 40)).put("anchor", "middle").put("color", "#000000")
        val photo = JSONObject().put("id", "el-photo").put("type", "image").put("source", JSONObject().put("url", BackendServer.baseUrl() + "files/stock/$photo.png?w=800"))
            .put("locked", photoLocked)
        val icon = JSONObject().put("id", "el-icon").put("type", "icon").put("thumb_src", BackendServer.baseUrl() + "files/stock/ph-star.svg").put("is_vector", true)
        trigger(JSONObject().put("cmd", "saved").put("params", JSONObject().put("version", 1).put("elements", JSONArray().put(text).put(photo).put(icon))).toString())
    }

    private fun DesignEditorActivity.page() = shadowOf(findViewById<FrameLayout>(R.id.flEditorContainer).getChildAt(0) as WebView)
        .getJavascriptInterface("Android") as EditorWebViewer.JavascriptBridge

    /** The AI write requests the stand-in took since [before] requests. */
    private fun aiRequestsSince(before: Int) = BackendServer.requests().drop(before).filter { it.startsWith("POST ") && it.endsWith("/ai") }

    /** The upgrade the app opened for an AI write, beside the session start's own upgrade offer to the unpaid user. */
    private fun DesignEditorActivity.upgradeForAiWrite() =
        generateSequence { shadowOf(this).nextStartedActivity }.firstOrNull { it.getStringExtra("argReason")?.startsWith("AI write") == true }

    @Test
    fun theSelectedElementsActionsAreShownAndAPhotosRemoveBackgroundPutsItsCutOutInTheDesign() {
        val editor = editorWithTextSelected()
        val shown = editor.visibleTexts()
        for (action in listOf("Edit text", "Improve", "Translate", "Font"))
            assertTrue("$action not in $shown", action in shown)
        editor.page().trigger(JSONObject().put("cmd", "selection").put("params", JSONArray().put("el-photo")).toString())
        idle()
        val photoActions = editor.visibleTexts()
        assertTrue(photoActions.toString(), "Remove image background" in photoActions)

        // Remove background: the stand-in cuts the lake out of its sky-blue background, and the editor puts the cut-out in its place.
        editor.clickText("Remove image background")
        settle(40)
        val webView = editor.findViewById<FrameLayout>(R.id.flEditorContainer).getChildAt(0) as WebView
        val js = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(js, js.startsWith("AppBridge.design.call(\"replace\", \"el-photo\""))
        val cutOut = Regex("\"url\":\"([^\"]+)\"").find(js)!!.groupValues[1].replace("\\/", "/")
        assertTrue(cutOut, cutOut.contains("/thumb/"))
        val image = URL(cutOut).openStream().use { BitmapFactory.decodeStream(it) }
        assertEquals(0, image.getPixel(0, 0) ushr 24) // the background is gone
        assertTrue((0 until image.width).any { x -> (0 until image.height).any { y -> image.getPixel(x, y) ushr 24 == 255 } }) // the picture's text stays
    }

    /** Taps the view that shows [text] (its clickable ancestor), once it lies inside the window; the user swipes the actions bar to it. */
    private fun DesignEditorActivity.tapShown(text: String) {
        val label = generateSequence(listOf(window.decorView)) { views -> views.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null } }
            .flatten().firstOrNull { it is TextView && it.isShown && it.text.toString() == text } ?: throw AssertionError("\"$text\" is not shown: ${visibleTexts()}")
        val button = generateSequence(label) { it.parent as? View }.first { it.isClickable }
        val bar = generateSequence(button.parent) { it.parent }.filterIsInstance<HorizontalScrollView>().firstOrNull()
        while (bar != null && !canReach(button) && bar.canScrollHorizontally(1)) bar.scrollBy(bar.width / 4, 0)
        assertTrue("$text out of reach", canReach(button))
        button.performClick()
    }

    /** Test setup: the subscriber's brand kit holds a text and a font. */
    private fun brandKitOfASubscriber(session: JSONObject) {
        TestPlayStore.buyYearlyPlan()
        val brandKitText = JSONObject().put("default_content", "Fresh Bread Daily").put("color_code", 0).put("family", "Roboto")
            .put("weight", 400).put("italic", false).put("underline", false)
        SignedInUser.call("POST", "brand/companies/${session.get("user_id")}/library/texts", JSONObject().put("name", "Slogan").put("data", brandKitText))
        val font = JSONObject().put("source", BackendServer.baseUrl() + "files/fonts/Lobster-Regular.ttf").put("variant", "Regular").put("type", "ttf")
        SignedInUser.call("POST", "brand/companies/${session.get("user_id")}/library/fonts", JSONObject().put("data", JSONObject().put("family", "Lobster").put("sources", JSONArray().put(font))))
    }

    /**
     * The user's design opened as the user opens it: the launcher, the drawer's My projects, the design, the viewer's Edit;
     * a [subscriber] has a text and a font in the brand kit, one who [buysCredits] 10 AI credits (test setup). The web editor answers as its page does: loaded,
     * its save reporting the page's text and photo, and the user's tap selecting [selected]. Returns the editor and its page's WebView.
     */
    private fun editorFromTheLauncher(selected: String, subscriber: Boolean = true, buysCredits: Boolean = false): Pair<DesignEditorActivity, WebView> {
        startAppServices()
        val session = SignedInUser.signUp(email = "jobs-panels@example.com", firstName = "Dana")
        if (subscriber) brandKitOfASubscriber(session)
        if (buysCredits) TestPlayStore.buyCreditPack()
        val size = JSONObject().put("width", 1080).put("height", 1080).put("unit", "px")
        val designId = JSONObject(SignedInUser.call("POST", "brand/companies/${session.get("user_id")}/designs", JSONObject().put("name", "Poster").put("custom_format", size))).getString("encoded_id")
        val viewer = myProjectsFromTheLauncher().openDesign(designId)
        assertTrue(viewer.canReach(viewer.editButton))
        viewer.editButton.performClick()
        idle()
        opened = Robolectric.buildActivity(DesignEditorActivity::class.java, shadowOf(viewer).nextStartedActivity).setup()
        val editor = opened!!.get()
        idle()
        // The design's restrictions let its texts' size be set (the font panel's size row)
        val (webView, page) = editor.answerAsLoaded(JSONObject().put("text", JSONObject().put("text_font_size", true)).toString())
        page.saveReportingTheElements(photo = "ph-street")
        page.trigger(JSONObject().put("cmd", "selection").put("params", JSONArray().put(selected)).toString())
        idle()
        return editor to webView
    }

    /** What the editor last set on the page's element [id] through the bridge (`AppBridge.design.set`). */
    private fun WebView.setOn(id: String): JSONObject? = shadowOf(this).lastEvaluatedJavascript
        .let { Regex("""\.set\("$id", (\{.*\})\)""").find(it)?.groupValues?.get(1) }?.let(::JSONObject)

    /** The pull-out panel the editor shows, of type [T]. */
    private inline fun <reified T> DesignEditorActivity.panel(): T = allFragments().filterIsInstance<T>().singleOrNull()
        ?: throw AssertionError("no ${T::class.java.simpleName} shown: ${allFragments().map { it.javaClass.simpleName }}")

    /**
     * A text selected: Edit text, Replace, Text color and Font, tapped inside the window, each open their panel, and what
     * the user does there is set on the text in the web editor: the typed text, the brand kit text picked, the colour
     * tapped, the font tapped and the size typed in the font panel.
     */
    @Test
    fun aTextsEditReplaceColorAndFontPanelsSetTheirChangeOnTheText() {
        val (editor, webView) = editorFromTheLauncher("el-text")

        // Edit text: the text editor shows the text; the user types a new one.
        editor.tapShown("Edit text")
        idle()
        val field = editor.panel<PullOutTextEditor>().editText
        assertEquals("Grand Opening", field.text.toString())
        assertTrue(editor.canReach(field))
        field.setText("Grand Reopening")
        idle()
        assertEquals("Grand Reopening", webView.setOn("el-text")?.getString("text"))

        // Replace: the text picker's My assets lists the brand kit's text; the user taps it.
        editor.tapShown("Replace")
        settle()
        val texts = editor.panel<BrandKitTexts>()
        texts.tapShownRow(texts.items.indexOfFirst { it.defaultContent == "Fresh Bread Daily" })
        assertEquals("Fresh Bread Daily", webView.setOn("el-text")?.getString("text"))

        // Text color: the colour strip; the user taps a colour other than the text's black.
        editor.tapShown("Text color")
        settle()
        val colors = editor.panel<PullOutColorPicker>()
        val color = colors.items.indexOfFirst { it.color != android.graphics.Color.BLACK }
        colors.tapShownRow(color)
        assertEquals(colorToHex(colors.items[color].color), webView.setOn("el-text")?.getString("color"))

        // Font: the font picker's My assets lists the brand kit's font; the user taps it.
        editor.tapShown("Font")
        settle()
        val fonts = editor.panel<FontPicker>()
        fonts.tapShownRow(fonts.items.indexOfFirst { it.familyName == "Lobster" })
        settle(5)
        assertEquals("Lobster", webView.setOn("el-text")?.getJSONObject("font")?.getString("family"))

        // The font panel's size row: the size typed there is set on the text.
        val fontSize = editor.panel<PullOutFontPicker>().requireView().findViewById<EditText>(R.id.etSize)
        assertTrue(editor.canReach(fontSize))
        fontSize.setText("48")
        settle()
        assertEquals(48.0, webView.setOn("el-text")!!.getJSONObject("font").getDouble("size"), 1e-6)
    }

    /** A photo selected: Replace image, tapped inside the window, opens the photo picker; the stock photo the user taps replaces the photo in the web editor. */
    @Test
    fun aPhotosReplaceImagePutsThePickedPhotoInItsPlace() {
        val (editor, webView) = editorFromTheLauncher("el-photo")
        editor.tapShown("Replace image")
        settle()
        val picker = editor.panel<PullOutPhotoPicker>()
        editor.tapShown("Stock")
        settle()
        picker.searchField!!.setText("lake")
        picker.searchField!!.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        settle(30)
        val photos = editor.panel<OnlinePhotoPicker>()
        assertEquals(listOf("Lake at dawn"), photos.items.map { it.description })
        photos.tapShownRow(0)
        settle()
        val js = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(js, js.startsWith("AppBridge.design.call(\"replace\", \"el-photo\""))
        assertTrue(js, js.replace("\\/", "/").contains("/files/stock/ph-lake.png"))
    }

    /** Replace, tapped inside the window, opens the element picker, where the user searches [query]. */
    private fun searchedInReplace(editor: DesignEditorActivity, query: String): ElementPickerFragment {
        editor.tapShown("Replace")
        settle()
        return editor.panel<ElementPickerFragment>().apply {
            searchField!!.setText(query)
            searchField!!.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        }
    }

    /** An icon selected: its Replace, tapped inside the window, opens the element picker; the stock element the user finds there and taps replaces the icon in the web editor. */
    @Test
    fun anIconsReplacePutsThePickedElementInItsPlace() {
        val (editor, webView) = editorFromTheLauncher("el-icon")
        runBlocking { Dorderio.sharedConfigRepository.fetchConfig(false) } // the app's config (its icon service's host), as its start fetches it
        searchedInReplace(editor, "coffee")
        val elements = editor.panel<OnlineElementPicker>()
        for (i in 0 until 60) { settle(1); if (elements.items.isNotEmpty()) break }
        val cup = elements.items.indexOfFirst { it.description == "Coffee cup" }
        assertTrue(elements.items.map { it.description }.toString(), cup >= 0)
        elements.tapShownRow(cup)
        settle()
        val js = shadowOf(webView).lastEvaluatedJavascript.replace("\\/", "/")
        assertTrue(js, js.startsWith("AppBridge.design.call(\"replace\", \"el-icon\"") && js.contains("/files/stock/ph-coffee.svg"))
    }

    /**
     * An icon selected: its Replace opens the element picker with no error shown; its Shapes page, tapped inside the
     * window, shows the stand-in's shapes, each cell drawing its own shape, and the shape the user taps replaces the icon
     * in the web editor (its SVG). Replace opened again offers the page's categories: a second category picked in the
     * drop-down lists its shape, and tapped, it replaces the element. (Native graphics: the cells' pictures are drawn.)
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun anIconsReplaceShapesPageShowsTheShapesAndPutsTheTappedOneInItsPlace() {
        val (editor, webView) = editorFromTheLauncher("el-icon")
        runBlocking { Dorderio.sharedConfigRepository.fetchConfig(false) } // the app's config, as its start fetches it
        fun shapesPage(): ShapePicker {
            editor.tapShown("Replace")
            settle()
            assertTrue(editor.visibleTexts().toString(), "An error occurred" !in editor.visibleTexts())
            editor.tapShown("Shapes")
            // The pager's slide to the Shapes page runs its course with the host's frame step (Robolectric draws no frames).
            val pager = editor.panel<ElementPickerFragment>().pager
            repeat(30) { settle(1); pager.computeScroll() }
            return editor.panel<ShapePicker>()
        }
        fun replacedWith(): String {
            val js = shadowOf(webView).lastEvaluatedJavascript.replace("\\/", "/")
            assertTrue(js, js.startsWith("AppBridge.design.call(\"replace\", \"el-icon\""))
            val source = JSONObject(js.substringAfter("\"el-icon\", ").removeSuffix(")")).getJSONObject("source")
            return String(android.util.Base64.decode(source.getString("base_64"), android.util.Base64.DEFAULT))
        }
        val shapes = shapesPage()
        assertTrue(shapes.items.size.toString(), shapes.items.size >= 3 && shapes.recyclerView.childCount > 0)
        // The cells in reach each show a picture of their own (the square, the circle, the triangle drawn differ).
        val pictures = (0 until shapes.recyclerView.childCount).mapNotNull { shapes.recyclerView.getChildAt(it).findViewById<ImageView>(R.id.ivImage) }
            .filter { editor.canReach(it) }.map { cell ->
                cell.drawable?.let { Bitmap.createBitmap(cell.width, cell.height, Bitmap.Config.ARGB_8888).apply { cell.draw(android.graphics.Canvas(this)) } }
                    ?.let { IntArray(it.width * it.height).apply { it.getPixels(this, 0, it.width, 0, 0, it.width, it.height) }.toList() }
            }
        assertTrue("cells in reach: ${pictures.map { it?.size }}", pictures.size >= 2 && null !in pictures && pictures.toSet().size == pictures.size)
        val firstCategory = shapes.items.map { (it as EditorElement).svgString }
        shapes.tapShownRow(1)
        settle()
        assertEquals(firstCategory[1], replacedWith())

        val again = shapesPage()
        val dropDown = again.recyclerView.findViewById<Spinner>(R.id.spCategories)
        assertTrue("no category drop-down: ${again.categories}", dropDown != null && editor.canReach(dropDown) && dropDown.count > 2)
        dropDown.setSelection(2)
        settle()
        val second = again.items.map { (it as EditorElement).svgString }
        assertTrue(second.toString(), second.isNotEmpty() && second.none { it in firstCategory })
        again.tapShownRow(0)
        settle()
        assertEquals(second[0], replacedWith())
    }

    /** The page's logo, which the user replaces. */
    private val logo by lazy { JSONObject().put("id", "el-logo").put("type", "logo").put("thumb_src", BackendServer.baseUrl() + "files/stock/ph-star.svg").put("is_vector", true) }

    /**
     * A logo selected: its Replace with the paid Shutterstock "Coffee shop logo" the user finds in the element picker
     * (Paid and Shutterstock ticked), its licence accepted. Returns the editor and its page's WebView; the logo's picture
     * the page is given is kept in [coffeeShopLogoUrl].
     */
    private var coffeeShopLogoUrl: String? = null

    private fun logoReplacedWithThePaidCoffeeShopLogo(): Pair<DesignEditorActivity, WebView> {
        val (editor, webView) = editorFromTheLauncher("el-icon")
        runBlocking { Dorderio.sharedConfigRepository.fetchConfig(false) } // the app's config, as its start fetches it
        val page = editor.page()
        page.trigger(JSONObject().put("cmd", "saved").put("params", JSONObject().put("version", 2).put("elements", JSONArray().put(logo))).toString())
        page.trigger(JSONObject().put("cmd", "selection").put("params", JSONArray().put("el-logo")).toString())
        idle()
        val picker = searchedInReplace(editor, "coffee")
        settle(30)
        // In the search options the user ticks Paid (its notice taken with OK) and Shutterstock, as in the brand kit's picker.
        assertTrue(editor.canReach(picker.searchOptionsView!!))
        picker.searchOptionsView!!.performClick()
        settle()
        val options = ShadowDialog.getLatestDialog() as AlertDialog
        val shutterstock = options.findViewById<LinearLayout>(R.id.llProviders)!!.getChildAt(0) as CompoundButton
        val paid = options.findViewById<CompoundButton>(R.id.cbPaid)!!
        fun noticesOk() = ShadowDialog.getShownDialogs().filter { it.isShowing && it != options }
            .forEach { (it as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        if (paid.isChecked) paid.performClick()
        paid.performClick()
        settle()
        noticesOk()
        if (!shutterstock.isChecked) shutterstock.performClick()
        settle()
        noticesOk()
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val elements = editor.panel<OnlineElementPicker>()
        for (i in 0 until 60) { settle(1); if (elements.items.any { it.description == "Coffee shop logo" }) break }
        elements.tapShownRow(elements.items.indexOfFirst { it.description == "Coffee shop logo" })
        coffeeShopLogoUrl = elements.items.first { it.description == "Coffee shop logo" }.url
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick() // Accept license
        settle()
        return editor to webView
    }

    /** The paid logo picked in a logo's Replace: as the licence pull-out opens, its row's name and price, Buy and Skip lie inside the window. */
    @Test
    fun theLicencePullOutShowsTheElementsNameAndPriceWithBuyAndSkipInReach() {
        val (editor, _) = logoReplacedWithThePaidCoffeeShopLogo()
        val pullOut = editor.panel<PullOutMediaLicensePayment>()
        val row = pullOut.recyclerView.getChildAt(0)
        val window = android.graphics.Rect(0, 0, 320, 470)
        for (view in listOf(row.findViewById(R.id.tvDescription), row.findViewById(R.id.tvProductPrice), pullOut.requireView().findViewById(R.id.bOrder), pullOut.requireView().findViewById<TextView>(R.id.bSkip))) {
            val shown = android.graphics.Rect()
            val visible = view.getGlobalVisibleRect(shown) && shown.width() == view.width && shown.height() == view.height && window.contains(shown)
            assertTrue("\"${view.text}\" (${view.width}x${view.height}) not shown whole in the window: $shown; list ${pullOut.recyclerView.height} px, row ${row.height} px", view.text.isNotBlank() && visible)
        }
        assertEquals(listOf("Coffee shop logo", "4.99"), listOf(row.findViewById<TextView>(R.id.tvDescription).text.toString(), row.findViewById<TextView>(R.id.tvProductPrice).text.toString().filter { it.isDigit() || it == '.' }))
    }

    /**
     * A logo selected: its Replace with the paid Shutterstock logo the user finds in the element picker (Paid and
     * Shutterstock ticked) and accepts the licence of asks for its licence with its price; the card refused, the
     * editor's Download does not export the design with it unbought.
     */
    @Test
    fun aLogosReplaceWithAPaidElementAsksForItsLicenceAndDownloadDoesNotExportItUnbought() {
        val (editor, webView) = logoReplacedWithThePaidCoffeeShopLogo()
        val page = editor.page()

        // The licence is asked for, with its price; the customer's card is refused by the stand-in (unpaid).
        assertTrue("${editor.visibleTexts()}; page: ${shadowOf(webView).lastEvaluatedJavascript}", editor.visibleTexts().containsAll(listOf("Coffee shop logo", "4.99")))
        // Test setup: the app is installed on the device as a build is, from no store (Robolectric knows no install source).
        shadowOf(editor.packageManager).setInstallSourceInfo(editor.packageName, null, null)
        PaymentSheet.testConfirmation = PaymentMethod("pm_card_visa")
        editor.tapShown(editor.getString(R.string.buy_and_use))
        settle()
        assertEquals(1, BackendServer.requests().count { it.endsWith("/setup-intent") })
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { (it as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick() }

        // Download (More menu): the page saves; the licence is asked for again and no export opens.
        editor.pickInMoreMenu("Download")
        page.trigger(JSONObject().put("cmd", "saved").put("params", JSONObject().put("version", 3).put("elements", JSONArray().put(logo))).toString())
        settle()
        val exported = generateSequence { shadowOf(editor).nextStartedActivityForResult }.any { it.intent.component?.className == ExportActivity::class.java.name }
        assertTrue("exported unbought; shown: ${editor.visibleTexts()}", !exported && editor.visibleTexts().containsAll(listOf("Coffee shop logo", "4.99", "Buy and download")))
    }

    /**
     * A logo replaced with the paid Shutterstock logo, its licence pull-out skipped, then replaced again with the free
     * "Coffee bean" the user finds in the element picker: the editor's Download exports the design, asking for no licence.
     */
    @Test
    fun aPaidElementReplacedByAFreeOneNoLongerBlocksDownload() {
        val (editor, webView) = logoReplacedWithThePaidCoffeeShopLogo()
        editor.tapShown("Skip")
        settle()
        searchedInReplace(editor, "coffee bean")
        val elements = editor.panel<OnlineElementPicker>()
        for (i in 0 until 60) { settle(1); if (elements.items.any { it.description == "Coffee bean" }) break }
        elements.tapShownRow(elements.items.indexOfFirst { it.description == "Coffee bean" })
        settle()
        val js = shadowOf(webView).lastEvaluatedJavascript.replace("\\/", "/")
        assertTrue(js, js.startsWith("AppBridge.design.call(\"replace\", \"el-logo\"") && js.contains("/files/stock/px-bean.svg"))

        // Download (More menu): the page saves, reporting the logo with the coffee bean; the export opens.
        editor.pickInMoreMenu("Download")
        val bean = JSONObject(logo.toString()).put("thumb_src", BackendServer.baseUrl() + "files/stock/px-bean.svg")
        editor.page().trigger(JSONObject().put("cmd", "saved").put("params", JSONObject().put("version", 4).put("elements", JSONArray().put(bean))).toString())
        settle()
        val exported = generateSequence { shadowOf(editor).nextStartedActivityForResult }.any { it.intent.component?.className == ExportActivity::class.java.name }
        assertTrue("not exported; shown: ${editor.visibleTexts()}", exported && "Buy and download" !in editor.visibleTexts())
    }

    /**
     * The paid logo left unbought: Download (More menu) asks for its licence, and its Download watermarked draft exports
     * the design, the logo in it as the preview the page holds, which shows the stock provider's watermark.
     */
    @Test
    fun downloadWatermarkedDraftExportsTheDesignWithThePaidElementsWatermarkedPreview() {
        val (editor, _) = logoReplacedWithThePaidCoffeeShopLogo()
        editor.pickInMoreMenu("Download")
        editor.page().trigger(JSONObject().put("cmd", "saved").put("params", JSONObject().put("version", 3).put("elements", JSONArray().put(logo))).toString())
        settle()
        editor.tapShown("Download watermarked draft")
        settle()
        val export = generateSequence { shadowOf(editor).nextStartedActivityForResult }.firstOrNull { it.intent.component?.className == ExportActivity::class.java.name }
        assertEquals("no export; shown: ${editor.visibleTexts()}", ExportFlow.DOWNLOAD.ordinal, export?.intent?.getIntExtra("argExportFlow", -1))
        assertTrue("$coffeeShopLogoUrl", URL(coffeeShopLogoUrl).readText().contains(">PREVIEW</text>"))
    }

    /** A photo selected: Crop, tapped inside the window, opens the crop screen on the photo; the 16:9 area the user crops there is set on the photo in the web editor, in the photo's own pixels. */
    @Test
    fun aPhotosCropSetsTheCroppedAreaOnThePhoto() {
        val (editor, webView, cropIntent) = cropOfThePhotoTapped()
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, cropIntent).setup().get()
        settle()
        val photo = BitmapFactory.decodeStream(URL(BackendServer.baseUrl() + "files/stock/ph-street.png?w=800").openStream())
        val shown = crop.cropImageView.wholeImageRect!!
        assertEquals(shown.toString(), photo.width * shown.height(), photo.height * shown.width()) // the photo, fitted to the screen
        crop.clickText("16:9")
        crop.clickText("Done")
        settle()
        shadowOf(editor).receiveResult(cropIntent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        idle()
        val area = (webView.setOn("el-photo") ?: throw AssertionError(shadowOf(webView).lastEvaluatedJavascript)).getJSONObject("crop_area").getJSONObject("0")
        // The whole width of the 800x600 photo at 16:9, centred, in the photo's own pixels
        assertEquals(800 to 600, photo.width to photo.height)
        listOf("position" to "x" to 0.0, "position" to "y" to 75.0, "size" to "width" to 800.0, "size" to "height" to 450.0).forEach { (at, expected) ->
            assertEquals(area.toString(), expected, area.getJSONObject(at.first).getDouble(at.second), 3.0)
        }
    }

    /** The crop screen turned (recreated) before the user crops: its Done still crops and hands the area back. */
    @Test
    fun aPhotosCropStillCropsAfterTheCropScreenTurns() {
        val (_, _, cropIntent) = cropOfThePhotoTapped()
        val controller = Robolectric.buildActivity(CropImageActivity::class.java, cropIntent).setup()
        settle()
        controller.recreate()
        settle()
        val crop = controller.get()
        crop.clickText("16:9")
        crop.clickText("Done")
        settle()
        assertEquals(Activity.RESULT_OK, shadowOf(crop).resultCode)
    }

    /** A photo selected and Crop tapped inside the window: the editor, its web view and the crop screen's intent it started. */
    private fun cropOfThePhotoTapped(): Triple<DesignEditorActivity, WebView, Intent> {
        val (editor, webView) = editorFromTheLauncher("el-photo")
        editor.tapShown("Crop")
        settle()
        val cropIntent = shadowOf(editor).nextStartedActivity
        assertEquals(CropImageActivity::class.java.name, cropIntent.component!!.className)
        return Triple(editor, webView, cropIntent)
    }

    /** Replace image and its Gallery, tapped inside the window: the Gallery page, once the pager's slide to it has run its course with the host's frame step (Robolectric draws no frames). */
    private fun DesignEditorActivity.replaceImagesGallery(): DevicePhotoPicker {
        tapShown("Replace image")
        settle()
        tapShown("Gallery")
        settle()
        val gallery = panel<DevicePhotoPicker>()
        val pager = generateSequence(gallery.recyclerView.parent) { it.parent }.filterIsInstance<androidx.viewpager.widget.ViewPager>().first()
        repeat(30) { settle(1); pager.computeScroll() }
        return gallery
    }

    /**
     * A photo selected: Replace image, the Gallery tapped inside the window, the device's photo picked: its preview is put
     * in the photo's place with no error shown, then its uploaded file; a second photo picked so is uploaded and put there too.
     */
    @Test
    fun aPhotosReplaceImageWithADevicePhotoPutsTheUploadedFileInItsPlace() {
        val (editor, webView) = editorFromTheLauncher("el-photo")
        TestBackend.serveUploadBucket()
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(DeviceMediaStore::class.java, MediaStore.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val uploaded = AppConfig.uploadedFilesUrl() + "/"
        fun js() = shadowOf(webView).lastEvaluatedJavascript.replace("\\/", "/")
        fun replaceWithTheDevicePhoto(name: String) {
            val file = File(app.cacheDir, name)
            file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            DeviceMediaStore.photoPath = file.path
            val asked = DeviceMediaStore.queries
            val gallery = editor.replaceImagesGallery()
            for (i in 0 until 60) { if (gallery.items.isNotEmpty()) break; settle(1) }
            gallery.recyclerView.scrollToPosition(gallery.getViewPosition(0))
            idle()
            val row = gallery.recyclerView.findViewHolderForAdapterPosition(gallery.getViewPosition(0))!!.itemView
            assertTrue(editor.canReach(row))
            val before = js()
            row.performClick()
            for (i in 0 until 60) { settle(1); if (js() != before && js().contains(uploaded)) break }
            // Its preview made with no error (the toast), then its uploaded file put in the photo's place.
            assertTrue("toast: ${ShadowToast.getTextOfLatestToast()}", !ShadowToast.showedToast(editor.getString(R.string.the_selected_file_seems_to_be_missing)))
            assertTrue(js(), js() != before && js().startsWith("AppBridge.design.call(\"replace\", \"el-photo\"") && js().contains(uploaded))
            // The Gallery asked the media store for the device's photos a few times while open, and not once the picker closed.
            val whileOpen = DeviceMediaStore.queries - asked
            settle(30)
            assertTrue("$whileOpen queries while open, ${DeviceMediaStore.queries - asked - whileOpen} after", whileOpen in 1..6 && DeviceMediaStore.queries == asked + whileOpen)
        }
        replaceWithTheDevicePhoto("shop.jpg")
        replaceWithTheDevicePhoto("shop-front.jpg")
    }

    /**
     * A user with 10 AI credits, a photo selected: Replace image, the Gallery and its AI entry's Try now, tapped
     * inside the window, open the AI screen's image builder; a description, the 7:4 ratio and Generate ask the stand-in for an image
     * of that description and size, spending a credit, and the picture made, taken with Use, is put in the photo's place.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPhotosReplaceImageGalleryTryNowPutsTheAiPictureInItsPlace() {
        startAiScreenProviders()
        BackendServer.creditsEnabled(true)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val (editor, webView) = editorFromTheLauncher("el-photo", buysCredits = true)
        val tryNow = editor.replaceImagesGallery().requireView().findViewById<View>(R.id.bTryNow)
        assertTrue(editor.canReach(tryNow))
        tryNow.performClick()
        idle()
        val intent = shadowOf(editor).nextStartedActivity
        assertEquals(editor.visibleTexts().toString(), PhotoPickerActivity::class.java.name, intent?.component?.className)
        opened!!.pause().stop()
        val ai = Robolectric.buildActivity(PhotoPickerActivity::class.java, intent).setup().get().also { settle(5) }
        // The image builder: a description, the styles and the ratios; Generate is off while the description is empty.
        val texts = ai.aiNodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        assertTrue(texts.toString(), texts.containsAll(listOf("What image should I create?", "Photorealistic", "Anime", "1:1", "7:4", "4:7")))
        assertTrue("an empty description is taken", ai.generateButton("Generate").config.contains(SemanticsProperties.Disabled))
        ai.type(0, "A lake at dawn")
        ai.generateButton("7:4").config[SemanticsActions.OnClick].action!!.invoke()
        settle(2)
        ai.generateButton("Generate").config[SemanticsActions.OnClick].action!!.invoke()
        settle()
        // An image is asked for (not a logo), of that description and the picked ratio's size, for one credit.
        val request = BackendServer.requests().last { it.contains("/ai") }
        assertEquals("POST brand/companies/1/ai", request)
        val body = JSONObject(BackendServer.requestBody(request)!!)
        assertEquals(body.toString(), "A lake at dawn", body.getString("prompt"))
        assertEquals(body.toString(), "1792x1024", body.getString("size"))
        assertEquals(9, JSONObject(SignedInUser.call("GET", "business/users/me")).getInt("credit"))
        ai.tapUse()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(ai.isFinishing)
        opened!!.start().resume()
        settle()
        val js = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(js, js.startsWith("AppBridge.design.call(\"replace\", \"el-photo\"") && js.replace("\\/", "/").contains("/ai/pictures/"))
    }

    /** A text selected: Opacity, tapped inside the window, shows its value picker over the actions bar; the opacity typed there is set on the text in the web editor. */
    @Test
    fun aTextsOpacityPickerSetsTheTypedOpacityOnTheText() {
        val (editor, webView) = editorFromTheLauncher("el-text")
        editor.tapShown("Opacity")
        idle()
        val field = editor.findViewById<EditText>(R.id.etOpacity) ?: throw AssertionError("no opacity picker shown: ${editor.visibleTexts()}")
        assertEquals("100", field.text.toString())
        assertTrue(editor.canReach(field))
        field.setText("35")
        idle()
        assertEquals(0.35, webView.setOn("el-text")!!.getDouble("opacity"), 1e-6)
    }

    /** A text's Spacing picker open over the actions bar: once the page reports the photo selected, the picker is gone. */
    @Test
    fun aReportedSelectionHidesTheOpenValuePicker() {
        val (editor, _) = editorFromTheLauncher("el-text")
        editor.tapShown("Spacing")
        idle()
        val field = editor.findViewById<EditText>(R.id.etLetterSpacing)
        assertTrue(field.isShown)
        editor.page().trigger(JSONObject().put("cmd", "selection").put("params", JSONArray().put("el-photo")).toString())
        idle()
        assertTrue(editor.visibleTexts().toString(), !field.isShown)
    }

    /** Replace image's panel left open on its Gallery tab, the text selected, Edit text: its Done returns to the editor, the typed text set on the text. */
    @Test
    fun editTextsDoneOverReplaceImagesPanelReturnsToTheEditor() {
        val (editor, webView) = editorFromTheLauncher("el-photo")
        editor.tapShown("Replace image")
        settle()
        editor.tapShown("Gallery")
        settle()
        editor.page().trigger(JSONObject().put("cmd", "selection").put("params", JSONArray().put("el-text")).toString())
        idle()
        editor.tapShown("Edit text")
        idle()
        val textEditor = editor.panel<PullOutTextEditor>()
        textEditor.editText.setText("Grand Reopening")
        idle()
        textEditor.hideKeyboardIcon.performClick()
        settle()
        assertEquals(listOf<Any>(), editor.allFragments().filter { it is PullOutTextEditor || it is PullOutPhotoPicker })
        assertEquals("Grand Reopening", webView.setOn("el-text")?.getString("text"))
    }

    /** The text the editor last set on the page's element [id]. */
    private fun DesignEditorActivity.textSetOn(id: String) = (findViewById<FrameLayout>(R.id.flEditorContainer).getChildAt(0) as WebView)
        .let { shadowOf(it).lastEvaluatedJavascript }.let { Regex("\"$id\", (\\{.*\\})\\)").find(it)?.groupValues?.get(1) }?.let { JSONObject(it).getString("text") }

    /**
     * A user who bought a credit pack (10 credits): Make it longer and Translate, tapped inside the window, each spend
     * a credit, and the texts the stand-in wrote from the element's text replace it in the design.
     */
    @Test
    fun makeItLongerAndTranslateWithCreditsPutTheWrittenTextsInTheDesign() {
        val editor = editorWithTextSelected(buysCredits = true)
        editor.tapShown("Improve")
        idle()
        editor.tapShown("Make it longer")
        settle()
        assertEquals("Grand Opening (For The Following Message, Make It Longer)", editor.textSetOn("el-text"))
        // The user taps the text on the page again, which the page reports as its selection.
        editor.page().trigger(JSONObject().put("cmd", "selection").put("params", JSONArray().put("el-text")).toString())
        idle()
        editor.tapShown("Translate")
        idle()
        val picker = editor.supportFragmentManager.fragments.filterIsInstance<LanguagePicker>().single()
        val language = picker.items[0].code.languageName
        picker.tapShownRow(0)
        settle()
        assertTrue(editor.textSetOn("el-text")!!.endsWith("(Translate The Following Text To $language)"))
        assertTrue(SignedInUser.call("GET", "business/users/me").contains("\"credit\":8"))
    }

    /** What the editor last told the web page. */
    private fun DesignEditorActivity.lastJs() = shadowOf(findViewById<FrameLayout>(R.id.flEditorContainer).getChildAt(0) as WebView).lastEvaluatedJavascript

    /**
     * From the launcher to the editor: a text selected, Text style's Bold, and a photo selected, Flip's Flip horizontal,
     * each tapped inside the window, set the change on that element of the page's design (in the page's own element
     * JSON); so does the photo's Lock, and once the page's save reports the photo locked, the bar offers Unlock.
     */
    @Test
    fun textStylesBoldAndAPhotosFlipHorizontalSetTheChangeOnTheElementInTheDesign() {
        val (editor, _) = editorFromTheLauncher("el-text", subscriber = false)
        val page = editor.page()
        editor.tapShown("Text style")
        idle()
        val before = editor.lastJs()
        editor.tapShown("Bold")
        idle()
        assertTrue(before, before?.startsWith("AppBridge.design.set") != true)
        assertEquals("AppBridge.design.set(\"el-text\", {\"font\":{\"weight\":700}})", editor.lastJs())

        page.trigger(JSONObject().put("cmd", "selection").put("params", JSONArray().put("el-photo")).toString())
        idle()
        editor.tapShown("Flip")
        idle()
        editor.tapShown("Flip horizontal")
        idle()
        assertEquals("AppBridge.design.set(\"el-photo\", {\"flipped\":{\"horizontal\":true}})", editor.lastJs())

        // Lock, then the page's save reports the photo locked: the bar offers Unlock in its place.
        editor.tapShown("Lock")
        idle()
        assertEquals("AppBridge.design.set(\"el-photo\", {\"locked\":true})", editor.lastJs())
        page.saveReportingTheElements(photoLocked = true)
        idle()
        assertTrue(editor.visibleTexts().toString(), "Unlock" in editor.visibleTexts() && "Lock" !in editor.visibleTexts())
    }

    @Test
    fun makeItLongerAsksTheAiAndAnUnpaidUserIsOfferedTheUpgrade() {
        val editor = editorWithTextSelected()
        editor.clickText("Improve")
        idle()
        val before = BackendServer.requests().size
        editor.clickText("Make it longer")
        settle()
        assertEquals(1, aiRequestsSince(before).size) // one request for the tap
        // The stand-in refuses the unpaid user ("not enough tokens"); the app offers its upgrade for the AI write.
        assertEquals(UpgradeActivity::class.java.name, editor.upgradeForAiWrite()?.component?.className)
    }

    @Test
    fun translateAsksForTheLanguageAndTranslatesIntoThePickedOne() {
        val editor = editorWithTextSelected()
        editor.clickText("Translate")
        idle()
        val picker = editor.supportFragmentManager.fragments.filterIsInstance<LanguagePicker>().single()
        val before = BackendServer.requests().size
        picker.onItemClick(picker.requireView(), 0)
        settle()
        assertEquals(1, aiRequestsSince(before).size) // one request for the tap
        // The translation was asked for; the stand-in refuses the unpaid user, and the app offers its upgrade as AI write's refusal does.
        assertEquals(UpgradeActivity::class.java.name, editor.upgradeForAiWrite()?.component?.className)
    }
}
