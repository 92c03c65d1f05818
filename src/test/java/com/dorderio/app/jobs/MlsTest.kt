package com.dorderio.app.jobs

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.fragments.create.Mls
import com.dorderio.app.fragments.editor.MlsPhotoPicker
import com.dorderio.app.fragments.editor.PullOutPhotoPicker
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.MlsResult
import com.dorderio.app.utilities.projectFrom
import com.dorderio.businesscards.R
import de.greenrobot.event.EventBus
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The editor's photo pull-out shows a workspace with an MLS feed its listings page: a search lists the matching listings, and the picked one is handed on. */
@RunWith(RobolectricTestRunner::class)
class MlsTest {
    private val selected = mutableListOf<BusEvent>()

    // Receives the app's bus events, as the screens that host the listings page do.
    fun onEvent(event: BusEvent) {
        if (event.command == "cmdMlsResultSelected") selected += event
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(this)
        TestBackend.stop()
    }

    @Test
    fun theListingsPageFindsListingsAndHandsThePickedOneOn() {
        startAppServices()
        TestBackend.start()
        TestBackend.account()
        EventBus.getDefault().register(this)

        // A workspace whose feed is searched by city (its label names the search field's hint string), titled by address and
        // described by city and price (test setup); the user logs in from the landing screen, into the workspace.
        val feed = JSONObject().put("display_fields", JSONObject().put("primary", JSONArray().put("_source.address"))
            .put("secondary", JSONArray().put("_source.city").put("_source.price")))
        val workspace = TestBackend.call("POST", "brand/companies", JSONObject().put("name", "Ana's Realty")
            .put("metadata", JSONObject().put("search_keys", JSONArray().put(JSONObject().put("key", "city").put("label", "City:search_menu_title"))))
            .put("placeholders_configuration", JSONObject().put("feed", feed))).getLong("id")
        val app = RuntimeEnvironment.getApplication()
        logInFromTheLandingScreen("ana@example.com", "secret123")

        // A design of the workspace, opened in the editor; its photo pull-out, put in the pull-out container as the image action
        // does (StickerViewEditorActivity.image), starts with the workspace's listings page (laid out by hand, see StickerPickerTest).
        val size = JSONObject().put("width", 1080).put("height", 1080).put("unit", "px")
        val design = TestBackend.call("POST", "brand/companies/$workspace/designs", JSONObject().put("custom_format", size))
        val intent = Intent(app, DesignEditorActivity::class.java).putExtra("argProject", projectFrom(design)!!.toJson())
        val editor = Robolectric.buildActivity(DesignEditorActivity::class.java, intent).create().start().resume().get()
        idle()
        editor.openPullOut(Screen.PULL_OUT_PHOTO_PICKER.create(), true)
        idle()
        val pullOut = editor.pullOutFragment as PullOutPhotoPicker
        val pager = pullOut.pager
        layOut(pullOut.requireView())
        pager.viewTreeObserver.dispatchOnGlobalLayout()
        idle()
        assertEquals(Screen.MLS, pullOut.pages.first())
        pager.adapter!!.run { startUpdate(pager); setPrimaryItem(pager, 0, instantiateItem(pager, 0)); finishUpdate(pager) }
        settle()
        val listings = pullOut.pageFragments[0] as Mls

        // Searching from the pull-out's search box lists the feed's listings in that city.
        pullOut.searchField!!.setText("springfield")
        pullOut.searchField!!.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        settle(30)
        println("listings: ${listings.items.map { it.summary + " / " + it.enumeration }}")
        assertEquals(listOf("12 Maple Street", "40 Oak Avenue"), listings.items.map { it.summary })

        // Picking the second one announces it and opens its photos page with that listing.
        layOut(listings.recyclerView)
        listings.recyclerView.getChildAt(1).findViewById<View>(R.id.bSelect).performClick()
        settle()
        assertEquals("ML-1003", (selected.single().item as MlsResult).listKey)
        val photos = listings.childFragmentManager.fragments.filterIsInstance<MlsPhotoPicker>().single()
        assertEquals("40 Oak Avenue", photos.item!!.summary)
    }

    private fun layOut(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
    }
}
