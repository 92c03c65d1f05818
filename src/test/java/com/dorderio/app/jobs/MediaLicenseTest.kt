package com.dorderio.app.jobs

import android.content.DialogInterface
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.activity.main.MediaLicensePaymentActivity
import com.dorderio.app.fragments.editor.OnlineElementPicker
import com.dorderio.app.network.FirestarterK
import com.dorderio.businesscards.R
import com.stripe.android.model.PaymentMethod
import com.stripe.android.paymentsheet.PaymentSheet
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

/** Job 32: a paid stock logo picked for the brand kit opens the licence payment with its price; paying asks Stripe for a card. */
@RunWith(RobolectricTestRunner::class)
class MediaLicenseTest {
    private val client = FirestarterK.client

    @After
    fun tearDown() {
        PaymentSheet.testConfirmation = null
        FirestarterK.client = client
        TestBackend.stop()
    }

    @Test
    fun aPaidStockLogoFromTheBrandKitShowsItsPriceAndPaysByCard() {
        TestBackend.start()
        startAppServices()
        SignedInUser.signUp(email = "g32-license@example.com")
        TestPlayStore.buyYearlyPlan()
        runBlocking { Dorderio.sharedConfigRepository.fetchConfig(false) } // the config the app's start fetches
        // Test setup: the app is installed on the device as a build is, from no store (Robolectric knows no install source).
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, null)
        val sent = mutableListOf<String>()
        FirestarterK.client = client.newBuilder().addInterceptor { sent += "${it.request().method} ${it.request().url.encodedPath}"; it.proceed(it.request()) }.build()

        // From the launcher: the drawer's brand kit, its Logos tab, the page's add cell.
        val (main, logos) = brandKitLogosFromTheLauncher()
        logos.tapShownRow(logos.items.indexOfFirst { it.type == "ADD" })

        // The picker's stock elements searched for "coffee"; in its search options (Shutterstock ticked) the user ticks Paid.
        val picker = Robolectric.buildActivity(PhotoPickerActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        settle()
        picker.selectPage(Screen.ONLINE_ELEMENT_PICKER, false)
        settle()
        picker.searchField!!.setText("coffee")
        picker.searchField!!.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        settle(30)
        picker.searchOptionsView!!.performClick()
        settle()
        val options = ShadowDialog.getLatestDialog() as AlertDialog
        val shutterstock = options.findViewById<LinearLayout>(R.id.llProviders)!!.getChildAt(0) as CompoundButton
        assertEquals("Shutterstock" to true, shutterstock.text.toString() to shutterstock.isChecked)
        // Paid shows ticked for this user, yet the search asks for free items only: the user unticks it (which unticks
        // Shutterstock), ticks it again, its notice taken with OK, and ticks Shutterstock again.
        val paid = options.findViewById<CompoundButton>(R.id.cbPaid)!!
        fun noticesOk() = ShadowDialog.getShownDialogs().filter { it.isShowing && it != options }
            .forEach { (it as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        paid.performClick()
        paid.performClick()
        settle()
        noticesOk()
        shutterstock.performClick()
        settle()
        noticesOk()
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(30)

        // The Shutterstock logo tapped, its licence accepted (Accept license): the licence payment opens, with its price.
        val elements = picker.pageFragments[picker.selectedPosition] as OnlineElementPicker
        elements.tapShownRow(elements.items.indexOfFirst { it.description == "Coffee shop logo" })
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
        settle()
        val intent = generateSequence { shadowOf(picker).nextStartedActivity }.firstOrNull { it.component?.className == MediaLicensePaymentActivity::class.java.name }
        assertTrue("no licence screen; sent: $sent", intent != null)
        val payment = Robolectric.buildActivity(MediaLicensePaymentActivity::class.java, intent).setup().get()
        settle()
        println("shown: ${payment.visibleTexts()}")
        // The stand-in sells its price code, sstk_standard, at 4.99.
        assertTrue(payment.visibleTexts().toString(), payment.visibleTexts().containsAll(listOf("Coffee shop logo", "4.99", "Buy and use")))
        assertTrue(payment.visibleTexts().toString(), "9,999" !in payment.visibleTexts())

        // The customer confirms a card; the sheet asks the backend for a card setup, which the stand-in refuses (unpaid).
        PaymentSheet.testConfirmation = PaymentMethod("pm_card_visa")
        payment.findViewById<View>(R.id.bOrder).performClick()
        for (i in 0 until 5) { settle(); if (sent.any { it.endsWith("/setup-intent") }) break }
        println("sent: $sent, shown: ${payment.visibleTexts()}")
        assertEquals(1, sent.count { it == "POST /payment/gateway/stripe/sing-shutter/setup-intent" }) // the licences' account
        // The app tells of the refused setup once: one error dialog on screen; nothing was added to the brand kit.
        settle()
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })
        assertTrue(sent.toString(), sent.none { it.endsWith("/library/logos") && it.startsWith("POST") })
    }
}
