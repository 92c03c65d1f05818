package com.dorderio.app.jobs

import android.content.Intent
import androidx.work.Configuration
import androidx.work.WorkManager
import com.dorderio.app.activity.main.OrderPrintActivity
import com.dorderio.app.utilities.parseProject
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 18: ordering prints of a design opens a print order on the server and picks its options. */
@RunWith(RobolectricTestRunner::class)
class PrintOrderTest {
    @Before
    fun setUp() {
        runCatching { WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build()) }
        TestBackend.start()
    }

    @After
    fun tearDown() = TestBackend.stop()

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
}
