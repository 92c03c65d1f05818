package com.dorderio.app.jobs

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.fragments.library.BrandKitFolders
import com.dorderio.app.fragments.library.BrandKitImages
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.currentCompanyIdString
import com.dorderio.app.utilities.hasBrandKitAccess
import com.dorderio.businesscards.R
import de.greenrobot.event.EventBus
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The photo picker's "My assets" tab (the brand kit's images) for a signed-in user without the paid plan: brand kit
 * access needs Pro or a workspace (hasBrandKitAccess), so the user's images on the server are not fetched and the tab
 * offers nothing to pick.
 */
@RunWith(RobolectricTestRunner::class)
class BrandKitImagesTest {
    private val selected = mutableListOf<BusEvent>()

    // Receives the app's bus events, as the screen that opened the picker does.
    fun onEvent(event: BusEvent) {
        if (event.command == "cmdBrandKitElementSelected") selected += event
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(this)
        TestBackend.stop()
    }

    private fun FragmentActivity.brandKitImages() =
        supportFragmentManager.fragments.filterIsInstance<BrandKitImages>().single()

    @Test
    fun myAssetsTabOfAnUnpaidUserListsNoBrandKitImages() {
        TestBackend.start()
        SignedInUser.signUp(email = "jobs-u2@example.com")
        startAppServices()
        // Test setup: one image in the user's brand kit library on the backend stand-in.
        val library = "brand/companies/${currentCompanyIdString()}/library/images"
        SignedInUser.call("POST", library, JSONObject().put("type", "image").put("data", JSONObject()
            .put("name", "Beach").put("source", "http://localhost/beach.png").put("width", 800).put("height", 600)))
        assertEquals(1, JSONArray(SignedInUser.call("GET", library)).length())
        assertFalse("the user has no paid plan nor workspace", hasBrandKitAccess)
        EventBus.getDefault().register(this)

        // Opened as DiscoverImages' add-image button opens it.
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, PhotoPickerActivity::class.java).putExtra("argMediaPickingFlow", MediaPickingFlow.ADD_IMAGE.name)
        val picker = Robolectric.buildActivity(PhotoPickerActivity::class.java, intent).setup().get()
        settle()
        picker.clickText(picker.getString(com.dorderio.businesscards.R.string.my_assets))
        settle()

        // The "My assets" tab is the user's brand kit images, for this flow.
        val images = picker.brandKitImages()
        assertEquals(BrandKitContext.USER_ASSETS.ordinal, images.requireArguments().getInt("argBrandKitContext"))
        assertEquals(MediaPickingFlow.ADD_IMAGE.name, images.requireArguments().getString("argMediaPickingFlow"))

        // Without access nothing is fetched: the server's image is not listed and the tab shows its empty state.
        assertTrue("listed: ${images.items}", images.items.isEmpty())
        assertTrue(Cache.userBrandKitImages.isEmpty())
        assertTrue(images.isEmptyStateVisible)
        assertTrue(selected.isEmpty())
        assertFalse(picker.isFinishing)
    }

    /**
     * A subscriber opens the brand kit's Images page from the launcher: its folders row lists the user's folder under a
     * header that offers adding an image but no new folder, as none can be made on this short screen.
     */
    @Test
    fun theImagesPageFoldersRowOffersNoNewFolderOnAShortScreen() {
        TestBackend.start()
        SignedInUser.signUp(email = "jobs-brand-kit-image-folders@example.com")
        TestPlayStore.buyYearlyPlan()
        startAppServices()
        // Test setup: an image folder of the user's on the backend stand-in.
        SignedInUser.call("POST", "brand/companies/${currentCompanyIdString()}/library/folders", JSONObject().put("type", "folder")
            .put("data", JSONObject().put("name", "Summer").put("types", JSONArray().put("image"))))
        val (main, images) = brandKitPageFromTheLauncher(R.string.images, BrandKitImages::class.java)
        // The page's folders row: its header, then a cell per folder.
        val row = main.allFragments().filterIsInstance<BrandKitFolders>().single { it.parentFragment === images }.recyclerView
        val cells = (0 until row.childCount).mapNotNull { row.getChildAt(it) }
        assertTrue("shown: ${main.visibleTexts()}", cells.any { it.findViewById<TextView>(R.id.tvName)?.text?.toString() == "Summer" && main.canReach(it) })
        val header = cells.single { it.findViewById<View>(R.id.bBack) != null }
        assertTrue(main.canReach(header.findViewById<View>(R.id.bAddElement)))
        assertFalse("the new-folder button is shown", header.findViewById<View>(R.id.bAdd).isShown)
    }
}
