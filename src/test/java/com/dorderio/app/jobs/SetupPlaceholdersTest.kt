package com.dorderio.app.jobs

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.DialogScreen
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.fragments.library.fetchAssets
import com.dorderio.app.fragments.tour.SetupPlaceholderLogos
import com.dorderio.app.fragments.tour.SetupPlaceholdersContact
import com.dorderio.app.fragments.tour.SetupPlaceholdersIcons
import com.dorderio.app.model.BrandKitContent
import com.dorderio.app.model.BrandKitLogo
import com.dorderio.app.model.Cache
import com.dorderio.businesscards.R
import de.greenrobot.event.EventBus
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
import stubs.server.BackendServer

/** Account setup, placeholder steps: after the contact step the logos step shows the brand kit's logo slots, and Next opens the icons step. */
@RunWith(RobolectricTestRunner::class)
class SetupPlaceholdersTest {
    @After fun tearDown() { TestBackend.stop(); Cache.clearCache() }

    @Test
    fun logosStepShowsItsSlotsAndNextOpensTheIcons() {
        TestBackend.start()
        SignedInUser.signUp(email = "jobs-p@example.com")
        startAppServices()
        // Test setup: logos in the user's brand kit, placed in the primary and black slots the way the step's saveAsset adds them.
        val slots = mapOf("logo_primary_colour" to R.id.bPrimary, "logo_black_colour" to R.id.bBlack)
        for (key in slots.keys) {
            val logo = BrandKitLogo(JSONObject(SignedInUser.call("POST", BrandKitAssetType.LOGO.endpoint(false), BrandKitLogo().apply { logoType = 1; url = "http://localhost/$key.png" }.toJson())))
            SignedInUser.call("POST", BrandKitAssetType.CONTENT.endpoint(false), BrandKitContent().apply { assetType = BrandKitAssetType.LOGO; type2 = key; asset = logo }.toJson())
        }
        // The user's logos are already loaded, as the brand kit's logo options load them.
        runBlocking { Dorderio.repository.fetchAssets(BrandKitContext.current(), BrandKitAssetType.LOGO, null) }
        val app = RuntimeEnvironment.getApplication()
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        settle()

        // Opened as the contact step's next() opens it for a user outside a workspace: posted on the app's bus, the main screen shows it.
        EventBus.getDefault().post(DialogScreen.SETUP_PLACEHOLDERS_LOGOS)
        settle()
        val logos = main.supportFragmentManager.fragments.filterIsInstance<SetupPlaceholderLogos>().single()
        val dialog = logos.dialog as AlertDialog
        assertTrue(dialog.isShowing)
        // Its four slots show, ready to pick a logo, once the brand kit's placeholder contents came from the server.
        for (id in listOf(R.id.bPrimary, R.id.bSecondary, R.id.bBlack, R.id.bWhite))
            logos.requireView().findViewById<View>(id).let { assertTrue(it.isShown && it.isClickable) }
        assertEquals(2, Cache.userBrandKitContent?.size)
        // The slots holding a logo show it: their empty-slot hint (child 1) is gone.
        for (id in slots.values)
            assertEquals(View.GONE, logos.requireView().findViewById<ViewGroup>(id).getChildAt(1).visibility)

        // Next (without picking a logo) opens the icons step in its place.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        val icons = main.supportFragmentManager.fragments.filterIsInstance<SetupPlaceholdersIcons>().single()
        assertTrue(icons.dialog!!.isShowing)
        assertTrue(main.supportFragmentManager.fragments.none { it is SetupPlaceholderLogos })
    }

    @Test
    fun contactStepWaitsForNextBeforeSavingAndOpeningTheLogos() {
        TestBackend.start()
        SignedInUser.signUp(email = "jobs-c@example.com")
        startAppServices()
        val app = RuntimeEnvironment.getApplication()
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        settle()
        val before = BackendServer.requests().size

        // Opened as the company step's next() opens it: posted on the app's bus, the main screen shows it.
        EventBus.getDefault().post(DialogScreen.SETUP_PLACEHOLDERS_CONTACT)
        settle()
        val contact = main.supportFragmentManager.fragments.filterIsInstance<SetupPlaceholdersContact>().single()
        val dialog = contact.dialog as AlertDialog
        // Laid out and left alone, the step stays open: nothing is saved and the logos step does not open.
        assertTrue(dialog.isShowing)
        assertTrue(main.supportFragmentManager.fragments.none { it is SetupPlaceholderLogos })
        assertTrue(BackendServer.requests().drop(before).none { it == "PATCH business/users/me" })

        // Next saves the details and opens the logos step in its place.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertTrue(BackendServer.requestBody("PATCH business/users/me").orEmpty().contains("company_website"))
        assertTrue(main.supportFragmentManager.fragments.filterIsInstance<SetupPlaceholderLogos>().single().dialog!!.isShowing)
        assertTrue(main.supportFragmentManager.fragments.none { it is SetupPlaceholdersContact })
    }
}
