package com.dorderio.app.jobs

import android.content.Intent
import android.os.Looper
import android.view.View
import app.dispatch.CoroutineDispatchers
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.businesscard.CardEditorActivity
import com.dorderio.app.fragments.businesscard.main.EditCard
import com.dorderio.app.network.DigitalCardRepository
import com.dorderio.app.viewmodel.qrcode.QrViewField
import com.dorderio.businesscards.R
import com.google.android.material.textfield.TextInputLayout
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

@RunWith(RobolectricTestRunner::class)
class CardEditorTest {
    @After fun tearDown() = TestBackend.stop()

    /** Lets the app's network calls (on the stand-in) and their main-thread answers finish. */
    private fun settle(until: () -> Boolean = { false }) {
        for (i in 0 until 50) { shadowOf(Looper.getMainLooper()).idle(); if (until()) return; Thread.sleep(100) }
    }

    @Test
    fun editedCardFieldIsSavedOnTheServer() {
        TestBackend.start()
        // A card saved earlier on the card service (test setup), with a custom link, a name prefix, an accreditation
        // and an X link, loaded as the cards list loads it.
        TestBackend.call("POST", "v2/cards", org.json.JSONObject("""{"layoutId":1,"addLogoQr":true,"slug":"ana-design","items":[{"sortIndex":0,"type":"PREFIX","title":"Prefix","payload":"Dr"},
            {"sortIndex":1,"type":"FIRST_NAME","title":"First name","payload":"Ana"},{"sortIndex":8,"type":"ACCREDITATIONS","title":"Accreditations","payload":"[\"MBA\"]"},
            {"sortIndex":22,"type":"X","title":"X","payload":"@ana_on_x"}]}"""))
        val card = runBlocking { DigitalCardRepository(Dorderio.repository.api, CoroutineDispatchers()).getCards(true) }.second!!.single()

        // The cards list's edit button starts the editor with the card (DigitalCards.onEditClick).
        val app = RuntimeEnvironment.getApplication()
        val editor = Robolectric.buildActivity(CardEditorActivity::class.java,
            Intent(app, CardEditorActivity::class.java).putExtra("argCardDetails", card)).setup().get()
        settle()
        val editCard = editor.supportFragmentManager.fragments.filterIsInstance<EditCard>().single()

        // The list is laid out on a phone-sized screen (the test host draws no frames of its own).
        editCard.recyclerView.run { measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)); layout(0, 0, 1080, 1920) }

        // The first name row shows the card's value; the user changes it.
        val row = editCard.recyclerView.findViewHolderForAdapterPosition(editCard.getViewPosition(editCard.items.indexOf(QrViewField.FirstName)))!!
        val field = row.itemView.findViewById<TextInputLayout>(R.id.til).editText!!
        assertEquals("Ana", field.text.toString())
        field.setText("Anabel")
        settle()

        // Save (the toolbar button) sends the card; the editor closes once the server took it.
        shadowOf(editor).optionsMenu.findItem(R.id.save).actionView!!.findViewById<View>(R.id.btnSave).performClick()
        settle { editor.isFinishing }
        assertTrue(editor.isFinishing)
        val saved = TestBackend.call("GET", "v2/cards").getJSONArray("items").getJSONObject(0).toString()
        assertTrue(saved, saved.contains("Anabel"))
        // The card keeps its logo in the QR code (the editor sends back what it loaded)
        assertTrue(saved, saved.contains("\"addLogoQr\":true"))
        // It keeps its custom link, prefix, accreditation and X link, which the editor did not change
        listOf("\"slug\":\"ana-design\"", "\"payload\":\"Dr\"", "MBA", "@ana_on_x").forEach { assertTrue(saved, saved.contains(it)) }
    }
}
