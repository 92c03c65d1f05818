package com.dorderio.app.jobs

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.android.billingclient.api.ProxyBillingActivity
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.activity.main.SettingsActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.upgradeIntent
import com.dorderio.app.widget.PaymentMethodPicker
import com.dorderio.businesscards.R
import com.stripe.android.paymentsheet.PaymentSheet
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaymentMethodsTest {
    @After
    fun tearDown() {
        PaymentSheet.testConfirmation = null
        // The card prices the app keeps while it runs (a new app has none)
        Cache.productPrices.clear()
        TestBackend.stop()
    }

    @Test
    fun paymentMethodPickerOpensFromTheUpgradeScreen() {
        // A new user, with the config the app fetches at its start (no trial), opens Settings' Upgrade: the plans.
        TestBackend.start()
        SignedInUser.signUp()
        runBlocking { Dorderio.configRepository().fetchConfig(false) }
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settle()
        settings.findPreference(R.string.key_upgrade)!!.performClick()
        val activity = Robolectric.buildActivity(UpgradeActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        settle()
        assertTrue(activity.findViewById<View>(R.id.bUpgradeAnnually).isShown)

        // Releasing a touch on the payment method row opens the payment methods dialog instead of a dropdown.
        val row = activity.findViewById<View>(R.id.sPaymentMethod)
        row.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, 0f, 0f, 0))
        shadowOf(Looper.getMainLooper()).idle()

        // It lists Google Play and card payment.
        val picker = activity.supportFragmentManager.findFragmentByTag("PaymentMethodPicker") as PaymentMethodPicker
        assertEquals(listOf(PaymentMethod.GOOGLE, PaymentMethod.CARD), picker.items.toList())

        // Picking card payment hands the choice back to this upgrade screen, which pays by card.
        picker.onItemClick(row, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PaymentMethod.CARD, activity.paymentMethod)
    }

    /** Card payment on the upgrade screen: the plans at the server's card prices, and Buy opens the card payment sheet, not Play's. */
    @Test
    fun payingByCardShowsTheCardPricesAndOpensTheCardPaymentSheet() {
        TestBackend.start()
        SignedInUser.signUp(email = "g39-card@example.com")
        TestPlayStore.install(proPlans)
        val sent = mutableListOf<String>()
        val client = FirestarterK.client
        FirestarterK.client = client.newBuilder().addInterceptor { sent += it.request().url.encodedPath; it.proceed(it.request()) }.build()
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(UpgradeActivity::class.java, app.upgradeIntent("Upgrade")).setup().get()
        settle()

        // The payment method row's picker: Card.
        val row = activity.findViewById<View>(R.id.sPaymentMethod)
        row.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, 0f, 0f, 0))
        shadowOf(Looper.getMainLooper()).idle()
        (activity.supportFragmentManager.findFragmentByTag("PaymentMethodPicker") as PaymentMethodPicker).onItemClick(row, 1)
        settle()

        // The card prices are asked for; the plans show the stand-in's (99.90 a year), not the fallback 89.95.
        assertTrue(sent.toString(), "/payment/prices/plans/pro" in sent)
        assertTrue(activity.visibleTexts().toString(), activity.visibleTexts().any { "99.90" in it })
        assertFalse(activity.visibleTexts().any { "89.95" in it })

        // Buy opens the card payment sheet, not Play's purchase screen; the customer cancels it.
        generateSequence { shadowOf(app).nextStartedActivity }.toList()
        activity.findViewById<View>(R.id.bUpgradeAnnually).performClick()
        settle()
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        assertTrue(started.toString(), started.none { it.component?.className == ProxyBillingActivity::class.java.name })

        // Bought again, the customer confirms a card in the sheet: it asks the backend for the card setup, which the stand-in refuses.
        PaymentSheet.testConfirmation = com.stripe.android.model.PaymentMethod("pm_card_visa")
        activity.findViewById<View>(R.id.bUpgradeAnnually).performClick()
        for (i in 0 until 5) { settle(); if (sent.any { it.endsWith("/setup-intent") }) break }
        FirestarterK.client = client
        assertEquals(sent.toString(), 1, sent.count { it == "/payment/gateway/stripe/sing-pro/setup-intent" })

        // The screen stays open and the server has no subscription for the user: unpaid.
        assertFalse(activity.isFinishing)
        assertEquals("[]", SignedInUser.call("GET", "payment/subscription"))
    }
}
