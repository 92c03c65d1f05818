package com.dorderio.app.jobs

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.fragments.create.OnlinePhotoPicker
import com.dorderio.app.fragments.editor.OnlineElementPicker
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.fragments.library.BrandKitIcons
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.userPreferences
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ContainerActivity
import de.greenrobot.event.EventBus
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 10: the picker's stock tab searches the marketplace's photos and elements for the typed text; a free photo tapped is handed on. */
@RunWith(RobolectricTestRunner::class)
class StockSearchTest {
    private val selected = mutableListOf<BusEvent>()

    // Receives the app's bus events, as the screen that opened the picker does.
    fun onEvent(event: BusEvent) {
        if (event.command == "cmdMediaSelected") selected += event
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(this)
        TestBackend.stop()
    }

    /**
     * Opens the photo picker for [flow] as its launch site does (or with the [intent] its launch site started), shows the
     * [stock] tab (its page is made once shown) and searches it for [query] from the search field.
     */
    private fun searchStock(flow: String, stock: Screen, query: String,
        intent: Intent = Intent(RuntimeEnvironment.getApplication(), PhotoPickerActivity::class.java).putExtra("argMediaPickingFlow", flow)): PhotoPickerActivity {
        val picker = Robolectric.buildActivity(PhotoPickerActivity::class.java, intent).setup().get()
        settle()
        picker.selectPage(stock, false)
        settle()
        picker.searchField!!.setText(query)
        picker.searchField!!.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        settle(30)
        return picker
    }

    @Test
    fun theStockTabFindsWhatWasTypedAndHandsThePhotoOn() {
        startAppServices()
        TestBackend.start()
        SignedInUser.signUp(email = "g10-stock@example.com")
        EventBus.getDefault().register(this)

        // Stock photos, as the video editor's parts list opens the picker to add an image: of the stand-in's photos only
        // the free lake photo of the default providers shows (the city one does not match; pixabay's and Shutterstock's
        // paid lake photos are outside the default providers and costs).
        val photoPicker = searchStock("EDITOR_IMAGE_FOR_VIDEO", Screen.ONLINE_PHOTO_PICKER, "lake")
        val photos = photoPicker.pageFragments[photoPicker.selectedPosition] as OnlinePhotoPicker
        println("photos: ${photos.items.map { it.description }}")
        assertEquals(listOf("Lake at dawn"), photos.items.map { it.description })

        // Tapping its cell, whole inside the window, closes the picker and hands the photo on, in its largest version.
        photos.tapShownRow(0)
        assertTrue(photoPicker.isFinishing)
        assertTrue(selected.toString(), (selected.single().item as Media).url!!.endsWith("/files/stock/ph-lake.png?w=1600"))

        // Stock elements, as the QR code screen opens the picker for a logo.
        val elementPicker = searchStock("EDITOR_QR_LOGO", Screen.ONLINE_ELEMENT_PICKER, "coffee")
        val elements = elementPicker.pageFragments[elementPicker.selectedPosition] as OnlineElementPicker
        println("elements: ${elements.items.map { it.description }}")
        assertEquals(listOf("Coffee cup"), elements.items.map { it.description })
    }

    @Test
    fun theSearchOptionsOfferTheLicenseChoices() {
        startAppServices()
        TestBackend.start()
        SignedInUser.signUp(email = "g10-options@example.com")
        runBlocking { Dorderio.sharedConfigRepository.fetchConfig(false) } // the app's config, as its start fetches it

        // The stock photos searched, the user taps the search box's options button.
        val picker = searchStock("EDITOR_IMAGE_FOR_VIDEO", Screen.ONLINE_PHOTO_PICKER, "lake")
        picker.searchOptionsView!!.performClick()
        settle()

        // The options dialog lists the stand-in's providers, the default ones ticked, and the licence choices: its
        // collections are all royalty free, its free photos are searched and Shutterstock's paid ones can be added.
        val dialog = ShadowDialog.getLatestDialog() as? AlertDialog
        assertTrue("no options dialog", dialog?.isShowing == true)
        val providers = dialog!!.findViewById<LinearLayout>(R.id.llProviders)!!
        assertEquals(listOf("Shutterstock" to true, "Photodexia" to true, "Pixabay" to false),
            (0 until providers.childCount).map { (providers.getChildAt(it) as CompoundButton).let { b -> b.text.toString() to b.isChecked } })
        fun box(id: Int) = dialog.findViewById<CompoundButton>(id)!!.let { (it.visibility == View.VISIBLE) to it.isChecked }
        assertEquals(true to true, box(R.id.cbRoyaltyFree))
        assertEquals(true to false, box(R.id.cbRightsManaged))
        assertEquals(true to true, box(R.id.cbFree))
        assertEquals(true to false, box(R.id.cbPaid))
        // The user has no Pro+: of the filters only Paid can be changed.
        assertEquals(listOf(false, false, false, true),
            listOf(R.id.cbRoyaltyFree, R.id.cbRightsManaged, R.id.cbFree, R.id.cbPaid).map { dialog.findViewById<CompoundButton>(it)!!.isEnabled })
    }

    @Test
    fun aFreeStockIconPickedForTheBrandKitIsAddedToTheUsersIcons() {
        startAppServices()
        TestBackend.start()
        SignedInUser.signUp(email = "g10-brandicon@example.com")
        // A subscriber (the account refresh stored a running subscription), so the brand kit is open to the user.
        userPreferences().edit().putLong(AppConfig.PREFS_KEY_SUBSCRIPTION_EXPIRATION, System.currentTimeMillis() + 86_400_000L).commit()

        // The brand kit's Icons page; its add cell opens the photo picker for an icon.
        val page = Screen.BRAND_KIT_ICONS.toIntent().setClass(RuntimeEnvironment.getApplication(), ContainerActivity::class.java)
            .putExtra("item", Bundle().apply { putInt("argBrandKitContext", BrandKitContext.USER_ASSETS.ordinal) })
        val brandKit = Robolectric.buildActivity(ContainerActivity::class.java, page).setup().get()
        settle()
        val icons = brandKit.supportFragmentManager.fragments.filterIsInstance<BrandKitIcons>().single()
        icons.onItemClick(icons.recyclerView, icons.items.indexOfFirst { it.type == "ADD" })

        // Its stock tab finds the free coffee cup; tapping it closes the picker and adds the cup to the user's icons.
        val picker = searchStock("", Screen.ONLINE_ELEMENT_PICKER, "coffee", shadowOf(brandKit).nextStartedActivity)
        val elements = picker.pageFragments[picker.selectedPosition] as OnlineElementPicker
        assertEquals(listOf("Coffee cup"), elements.items.map { it.description })
        elements.tapShownRow(0)
        assertTrue(picker.isFinishing)
        assertTrue("listed: ${icons.items.map { it.url }}", icons.items.single { it.type == "icon" }.url!!.endsWith("/files/stock/ph-coffee.svg"))
    }
}
