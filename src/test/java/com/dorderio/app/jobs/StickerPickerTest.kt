package com.dorderio.app.jobs

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Spinner
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.fragments.editor.ElementPickerFragment
import com.dorderio.app.fragments.editor.StickerPicker
import com.dorderio.app.fragments.library.BrandKitIcons
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.EditorElement
import com.dorderio.app.utilities.projectFrom
import com.dorderio.businesscards.R
import de.greenrobot.event.EventBus
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 10: the design editor's element pull-out lists the stock stickers and their categories; a sticker tapped is handed to the editor. */
@RunWith(RobolectricTestRunner::class)
class StickerPickerTest {
    private val selected = mutableListOf<BusEvent>()

    // Receives the app's bus events, as the editor that opened the pull-out does.
    fun onEvent(event: BusEvent) {
        if (event.command == "cmdElementSelected") selected += event
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(this)
        TestBackend.stop()
    }

    /**
     * Signs a new user up and opens a design of theirs (test setup) in the editor as My Projects opens one, then the element
     * pull-out, put in the editor's pull-out container as the replace-element action does
     * (StickerViewEditorActivity.replaceElement).
     */
    private fun openElementPullOut(email: String): ElementPickerFragment {
        startAppServices()
        TestBackend.start()
        val session = SignedInUser.signUp(email = email)
        val size = JSONObject().put("width", 1080).put("height", 1080).put("unit", "px")
        val design = SignedInUser.call("POST", "brand/companies/${session.get("user_id")}/designs", JSONObject().put("custom_format", size))
        val intent = Intent(RuntimeEnvironment.getApplication(), DesignEditorActivity::class.java).putExtra("argProject", projectFrom(JSONObject(design))!!.toJson())
        val editor = Robolectric.buildActivity(DesignEditorActivity::class.java, intent).setup().get()
        idle()
        editor.openPullOut(Screen.PULL_OUT_ELEMENT_PICKER.create(), true)
        idle()
        return editor.pullOutFragment as ElementPickerFragment
    }

    /** The pager's adapter makes the pull-out's page [index] and shows it, as the pager would. */
    private fun showPage(pullOut: ElementPickerFragment, index: Int) {
        val pager = pullOut.pager
        pager.adapter!!.run { startUpdate(pager); setPrimaryItem(pager, index, instantiateItem(pager, index)); finishUpdate(pager) }
        settle(30)
    }

    @Test
    fun theElementPullOutListsStickersByCategoryAndHandsTheTappedOneOn() {
        EventBus.getDefault().register(this)
        val pullOut = openElementPullOut("g10-stickers@example.com")
        // Its first tab is the stock stickers.
        assertEquals(Screen.STICKER_PICKER, pullOut.pages.first())
        showPage(pullOut, 0)
        val stickers = pullOut.pageFragments[0] as StickerPicker

        // Searching from the pull-out's search box finds the stand-in's Photodexia sticker for the text, and the
        // stickers' categories fill the list's drop-down.
        pullOut.searchField!!.setText("coffee")
        pullOut.searchField!!.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        settle(30)
        println("stickers: ${stickers.items.map { it.description }}, categories: ${stickers.categories}")
        assertEquals(listOf("Coffee cup"), stickers.items.map { it.description })
        assertEquals(listOf("Food", "Shapes"), stickers.categories.drop(1))

        // Picking Shapes in the drop-down lists that category's stickers.
        val list = stickers.recyclerView
        list.findViewById<Spinner>(R.id.spCategories).setSelection(stickers.categories.indexOf("Shapes"))
        settle(30)
        println("Shapes: ${stickers.items.map { it.description }}")
        assertEquals(listOf("Star badge"), stickers.items.map { it.description })

        // Tapping it (its cell shown in the list: its picture from its top, at least half of it) hands the sticker, with
        // its vector file, to the editor.
        val cell = list.getChildAt(1)
        val picture = cell.findViewById<View>(R.id.ivImage)
        val shown = android.graphics.Rect().also { assertTrue(picture.getGlobalVisibleRect(it)) }
        val top = IntArray(2).also { picture.getLocationInWindow(it) }[1]
        assertTrue("picture shown $shown of ${picture.height} px at $top", shown.top == top && shown.height() >= picture.height / 2)
        cell.performClick()
        settle()
        val sticker = selected.single().data as EditorElement
        assertEquals("ph-star", sticker.id)
        assertTrue(sticker.url, sticker.url!!.endsWith("/files/stock/ph-star.svg"))
    }

    /** The pull-out's brand kit page offers its cells for adding the user's own logos and icons where the design allows adding them. */
    @Test
    fun theElementPullOutOffersToAddOwnLogosAndIcons() {
        val pullOut = openElementPullOut("g10-icons@example.com")
        val index = pullOut.pages.indexOf(Screen.BRAND_KIT_ICONS)
        showPage(pullOut, index)

        // The design restricts nothing, so the user's brand kit page lists its add cells.
        val icons = pullOut.pageFragments[index] as BrandKitIcons
        assertTrue("the page lists its add cells", icons.recyclerView.adapter!!.itemCount > 0)
    }
}
