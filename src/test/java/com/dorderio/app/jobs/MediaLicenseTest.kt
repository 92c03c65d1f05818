package com.dorderio.app.jobs

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.main.MediaLicensePaymentActivity
import com.dorderio.app.model.BrandKitElement
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.network.FirestarterK
import com.dorderio.businesscards.R
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.toJsonString
import com.stripe.android.model.PaymentMethod
import com.stripe.android.paymentsheet.PaymentSheet
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** Job 32: a free user's paid stock image from the element picker opens the licence payment with its price; paying asks Stripe for a card; licensed elsewhere, it leaves the cart. */
@RunWith(RobolectricTestRunner::class)
class MediaLicenseTest {
    @After
    fun tearDown() {
        PaymentSheet.testConfirmation = null
        TestBackend.stop()
    }

    @Test
    fun aPaidImageShowsItsPriceAndPaysByCard() {
        TestBackend.start()
        SignedInUser.signUp(email = "g32-license@example.com")
        // A free user (no subscription); the licence prices list one of 4.99.
        Cache.doubleValues["sstk_standard"] = 4.99
        val sent = mutableListOf<String>()
        val client = FirestarterK.client
        FirestarterK.client = client.newBuilder().addInterceptor { sent += it.request().url.encodedPath; it.proceed(it.request()) }.build()

        // A Shutterstock image of the picker's results, paid and not licensed, as OnlineElementPicker starts the payment.
        val item = EditorElement("1234", ElementType.image).apply {
            provider = "sstk"; priceCode = "sstk_standard"; description = "Lake at dawn"
            purchaseJson = JSONObject().put("provider", "sstk").put("media_id", "1234").toString()
        }
        val app = RuntimeEnvironment.getApplication()
        val intent = app.createIntent(
            MediaLicensePaymentActivity::class.java, "item" to item.toJsonString(), "text" to "elements",
            "argBrandKitContext" to -1, "argMediaPickingFlow" to MediaPickingFlow.EDITOR_IMAGE.name, "argTransitionName" to "elements_0"
        )
        val activity = Robolectric.buildActivity(MediaLicensePaymentActivity::class.java, intent).setup().get()
        settle()
        println("shown: ${activity.visibleTexts()}")
        assertTrue(activity.visibleTexts().toString(), activity.visibleTexts().containsAll(listOf("Lake at dawn", "4.99", "Buy and use")))

        // The customer confirms a card; the sheet asks the backend for a card setup, which the stand-in refuses (unpaid).
        PaymentSheet.testConfirmation = PaymentMethod("pm_card_visa")
        activity.findViewById<android.view.View>(R.id.bOrder).performClick()
        for (i in 0 until 5) { settle(); if (sent.any { it.endsWith("/setup-intent") }) break }
        FirestarterK.client = client
        println("sent: $sent, shown: ${activity.visibleTexts()}")
        assertEquals(1, sent.count { it == "/payment/gateway/stripe/sing-shutter/setup-intent" }) // the licences' account
        // The app tells of the refused setup once: one error dialog on screen.
        settle()
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })

        // Another payment screen licenses the same image (its onLicensed event): it leaves this cart, which closes empty.
        BusEvent("cmdOnLicensed", null, activity.hashCode() + 1, null, listOf(item), mapOf(item.licenseId to emptySet<BrandKitElement>())).send()
        assertTrue(activity.isFinishing)
    }
}
