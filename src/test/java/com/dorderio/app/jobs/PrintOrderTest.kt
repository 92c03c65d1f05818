package com.dorderio.app.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.Configuration
import androidx.work.WorkManager
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.activity.main.OrderPrintActivity
import com.dorderio.app.activity.main.OrderPrintDeliveryActivity
import com.dorderio.app.activity.main.OrderPrintPaymentActivity
import com.dorderio.app.activity.main.OrderPrintProofActivity
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.editor.EditorWebViewer
import com.dorderio.app.utilities.parseProject
import com.dorderio.businesscards.R
import com.dorderio.core.base.prefs
import com.stripe.android.model.PaymentMethod
import com.stripe.android.paymentsheet.PaymentSheet
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Job 18: ordering prints of a design opens a print order on the server and picks its options; ordered from the
 * editor, the order comes back to it, and goes on through the proof it opens, the delivery address and shipping method
 * to the payment, which stays unpaid; the proof's "Continue editing" hands the order back to the editor.
 */
@RunWith(RobolectricTestRunner::class)
class PrintOrderTest {
    @Before
    fun setUp() {
        runCatching { WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build()) }
        TestBackend.start()
    }

    @After
    fun tearDown() {
        PaymentSheet.testConfirmation = null
        TestBackend.stop()
    }

    @Test
    fun aDesignGetsAPrintOrderWithItsOptions() {
        SignedInUser.signUp(email = "g8-print@example.com")
        // A flyer design of the user (printable: its size is in inches).
        val formats = JSONArray(SignedInUser.call("GET", "brand/companies/dorderio/formats"))
        val flyer = (0 until formats.length()).map { formats.getJSONObject(it) }.first { it.getString("name") == "Flyer" }
        val design = JSONObject(SignedInUser.call("POST", "brand/companies/0/designs", JSONObject().put("format", flyer.getLong("id"))))
        val project = design.parseProject()!!

        // The editor's "print" starts the order screen with the project and its pages.
        val intent = Intent(RuntimeEnvironment.getApplication(), OrderPrintActivity::class.java)
            .putExtra("argProject", project.serialize()).putExtra("argPrintPages", intArrayOf(0))
        val activity = Robolectric.buildActivity(OrderPrintActivity::class.java, intent).setup().get()
        settle(30)

        // The server opened the order; the screen chose the first offered color and paper of the order's kinds.
        val order = activity.printOrder!!
        val stored = JSONObject(SignedInUser.call("GET", "business/print-order/${order.id}"))
        assertEquals(design.getString("encoded_id"), stored.getJSONObject("project").getString("encoded_id"))
        assertEquals(listOf("standard", "matte", "color", "standard"), listOf(order.subProductType, order.coatingType, order.color, order.paperType))
        // The price tiers of those kinds offer quantities, and the first is picked.
        assertEquals(order.quantities.first(), order.quantity)
    }

    @Test
    fun aPickedQuantityGoesOnThroughTheProofToDeliveryAndPayment() {
        val app = RuntimeEnvironment.getApplication()
        val session = SignedInUser.signUp(email = "g8-print-flow@example.com")
        // The sign-in also keeps the user's credentials, which the download service checks for a session.
        val credentials = session.getJSONObject("credentials")
        prefs().edit().putString(AppConfig.USER_TOKEN, credentials.getString("token")).putString(AppConfig.USER_HASH, credentials.getString("hash")).apply()
        // The config the app fetches at its start (here the stand-in's, which has print PDFs processed on the server).
        runBlocking { Dorderio.configRepository().fetchConfig(false) }
        val formats = JSONArray(SignedInUser.call("GET", "brand/companies/dorderio/formats"))
        val flyer = (0 until formats.length()).map { formats.getJSONObject(it) }.first { it.getString("name") == "Flyer" }
        val design = JSONObject(SignedInUser.call("POST", "brand/companies/0/designs", JSONObject().put("format", flyer.getLong("id"))))
        val project = design.parseProject()!!

        // The design in the editor; the web editor reports being loaded and the design's restrictions.
        val editor = Robolectric.buildActivity(DesignEditorActivity::class.java, Intent(app, DesignEditorActivity::class.java).putExtra("argProject", project.toJson())).setup().get()
        idle()
        // The session starts on this first screen: a signed-in user without a plan is offered the upgrade first.
        assertEquals("Signed in session start", shadowOf(editor).nextStartedActivity?.getStringExtra("argReason"))
        val webView = editor.findViewById<FrameLayout>(R.id.flEditorContainer)!!.getChildAt(0) as WebView
        val page = shadowOf(webView).getJavascriptInterface("Android") as EditorWebViewer.JavascriptBridge
        page.trigger(JSONObject().put("cmd", "loaded").toString())
        idle()
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("{}")
        idle()
        // The top bar's print saves the design, then starts the order screen with the project and its pages.
        editor.print()
        page.trigger(JSONObject().put("cmd", "saved").toString())
        idle()
        val started = shadowOf(editor).nextStartedActivity
        assertEquals(OrderPrintActivity::class.java.name, started.component?.className)

        // The order screen: the user picks the second offered quantity and goes on.
        val orderScreen = Robolectric.buildActivity(OrderPrintActivity::class.java, started).setup().get()
        settle(30)
        val quantityInput = orderScreen.findViewById<View>(R.id.etQuantity)
        quantityInput!!.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, 0f, 0f, 0))
        settle(2)
        // The offered quantities drop down in a popup list; the second is tapped.
        val list = shownPopupList()
        list.performItemClick(list.adapter.getView(1, null, list), 1, list.adapter.getItemId(1))
        val quantity = orderScreen.printOrder!!.quantities[1]
        assertEquals(quantity, orderScreen.printOrder!!.quantity)
        orderScreen.clickText(orderScreen.getString(R.string.review_and_checkout))
        settle(20)
        assertTrue(orderScreen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(orderScreen).resultCode)

        // Its answer brings the user back to the editor, which opens the proof's final review for its result.
        shadowOf(editor).receiveResult(started, shadowOf(orderScreen).resultCode, shadowOf(orderScreen).resultIntent)
        idle()
        val proofIntent = shadowOf(editor).nextStartedActivity
        assertEquals(OrderPrintProofActivity::class.java.name, proofIntent.component?.className)
        assertFalse(editor.isFinishing)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val proofScreen = Robolectric.buildActivity(OrderPrintProofActivity::class.java, proofIntent).setup().get()
        settle(5)
        // The PDF proof is made by the download service it started.
        val download = shadowOf(app).nextStartedService
        Robolectric.buildService(DownloadProjectService::class.java, download).create().startCommand(0, 1)
        for (i in 0 until 60) { settle(1); if (proofScreen.success != null) break }
        assertEquals(true, proofScreen.success)
        // The user confirms the design is reviewed and accepts the terms, then goes on.
        proofScreen.findViewById<CompoundButton>(R.id.cbSatisfied)!!.performClick()
        proofScreen.findViewById<CompoundButton>(R.id.cbTerms)!!.performClick()
        proofScreen.clickText(proofScreen.getString(R.string.confirm_and_continue))

        // Delivery: the user enters the address by hand (the stand-in's config turns address search off).
        val deliveryIntent = shadowOf(proofScreen).nextStartedActivity
        assertEquals(OrderPrintDeliveryActivity::class.java.name, deliveryIntent.component?.className)
        val delivery = Robolectric.buildActivity(OrderPrintDeliveryActivity::class.java, deliveryIntent).setup().get()
        settle(20)
        // No address search is running, so no spinner turns by the address.
        assertFalse(delivery.findViewById<View>(R.id.progressAutocomplete).isShown)
        // The shipping methods' list, the address fields and Continue are on screen or scroll into it.
        assertTrue(listOf(R.id.rv, R.id.etFirstName, R.id.etAddressLine1, R.id.etState, R.id.etPostcode, R.id.bContinue).all { delivery.canReach(delivery.findViewById(it)) })
        assertEquals("Dana", delivery.findViewById<TextView>(R.id.etFirstName)!!.text.toString())
        delivery.findViewById<TextView>(R.id.etLastName)!!.text = "Lopez"
        delivery.findViewById<TextView>(R.id.etAddressLine1)!!.text = "1 Market St"
        delivery.findViewById<TextView>(R.id.etCity)!!.text = "San Francisco"
        delivery.findViewById<TextView>(R.id.etPostcode)!!.text = "94105"
        // The state is picked from the country's list.
        delivery.findViewById<View>(R.id.etState)!!.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, 0f, 0f, 0))
        settle(2)
        val states = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val california = (0 until states.adapter.count).first { states.adapter.getItem(it).toString().endsWith("(CA)") }
        states.performItemClick(states.adapter.getView(california, null, states), california, states.adapter.getItemId(california))
        settle(2)
        delivery.clickText(delivery.getString(R.string.action_continue))
        settle(30)

        // The address is saved and the order quoted: its shipping methods are shown, the cheapest chosen, and the
        // payment screen opened with it.
        assertEquals(listOf("Standard", "Express"), delivery.items.map { it.name })
        assertTrue(delivery.visibleTexts().toString(), delivery.visibleTexts().containsAll(listOf("Get it in 5 to 7 business days", "Get it in 1 to 2 business days")))
        assertEquals(OrderPrintPaymentActivity::class.java.name, shadowOf(delivery).nextStartedActivity.component?.className)
        // Back on the delivery screen the user picks the express delivery and goes on again.
        delivery.clickText("Express")
        delivery.clickText(delivery.getString(R.string.action_continue))
        settle(30)
        val paymentIntent = shadowOf(delivery).nextStartedActivity
        val stored = JSONObject(SignedInUser.call("GET", "business/print-order/${orderScreen.printOrder!!.id}"))
        assertEquals("express", stored.getJSONObject("shipping").getString("uid"))
        assertEquals(quantity, stored.getInt("quantity"))
        assertEquals("quoted", stored.getString("status"))

        // Payment: the order's total is shown; the customer confirms a card, the sheet asks the backend for a card setup,
        // which the stand-in refuses (unpaid), so no confirmation follows and the order stays quoted.
        val payment = Robolectric.buildActivity(OrderPrintPaymentActivity::class.java, paymentIntent).setup().get()
        settle(20)
        // 100 flyers at 0.60, 20% tax on them, express shipping.
        assertEquals("\$86.99", payment.findViewById<TextView>(R.id.tvTotalPrice)!!.text.toString())
        assertTrue(listOf(R.id.tvTotalPrice, R.id.bEnterCode, R.id.bContinue).all { payment.canReach(payment.findViewById(it)) })
        PaymentSheet.testConfirmation = PaymentMethod("pm_card_visa")
        val sent = mutableListOf<String>()
        val client = FirestarterK.client
        FirestarterK.client = client.newBuilder().addInterceptor { sent += it.request().url.encodedPath; it.proceed(it.request()) }.build()
        payment.clickText(payment.getString(R.string.confirm_and_pay))
        settle(10)
        FirestarterK.client = client
        assertEquals(1, sent.count { it == "/payment/gateway/stripe/print/setup-intent" }) // the print account
        assertEquals(null, shadowOf(payment).nextStartedActivity)
        assertEquals("quoted", JSONObject(SignedInUser.call("GET", "business/print-order/${orderScreen.printOrder!!.id}")).getString("status"))

        // Back on the proof, "Continue editing" hands the order back to the editor, which stays on the design to be
        // reviewed and opens no proof.
        proofScreen.clickText(proofScreen.getString(R.string.continue_editing))
        shadowOf(editor).receiveResult(proofIntent, shadowOf(proofScreen).resultCode, shadowOf(proofScreen).resultIntent)
        idle()
        assertTrue(editor.intent.getBooleanExtra("argPrintReview", false))
        assertEquals(orderScreen.printOrder!!.id, JSONObject(editor.proof!!).getString("id"))
        assertEquals(null, shadowOf(editor).nextStartedActivity)
        assertFalse(editor.isFinishing)
    }
}
