package com.dorderio.app.jobs

import android.os.Looper
import android.view.View
import com.dorderio.app.LandingActivity
import com.dorderio.app.activity.businesscard.CardEditorActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.businesscard.main.DigitalCards
import com.dorderio.app.fragments.businesscard.main.EditCard
import com.dorderio.app.viewmodel.qrcode.QrViewField
import com.dorderio.businesscards.R
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CardEditorTest {
    @After fun tearDown() = TestBackend.stop()

    /** Lets the app's network calls (on the stand-in) and their main-thread answers finish. */
    private fun settle(until: () -> Boolean = { false }) {
        for (i in 0 until 50) { shadowOf(Looper.getMainLooper()).idle(); if (until()) return; Thread.sleep(100) }
    }

    @Test
    fun editedCardFieldIsSavedOnTheServer() {
        startAppServices()
        TestBackend.start()
        SignedInUser.signUp(email = "jobs-ce@example.com")
        // A card of the user's saved earlier on the card service (test setup), with a custom link, a name prefix, an
        // e-mail, an accreditation and an X link.
        SignedInUser.call("POST", "v2/cards", org.json.JSONObject("""{"layoutId":1,"addLogoQr":true,"slug":"ana-design","items":[{"sortIndex":0,"type":"PREFIX","title":"Prefix","payload":"Dr"},
            {"sortIndex":1,"type":"FIRST_NAME","title":"First name","payload":"Ana"},{"sortIndex":5,"type":"EMAIL","title":"E-mail","payload":"ana@example.com"},{"sortIndex":8,"type":"ACCREDITATIONS","title":"Accreditations","payload":"[\"MBA\"]"},
            {"sortIndex":22,"type":"X","title":"X","payload":"@ana_on_x"}]}"""))

        // From the launcher to the main screen's "Digital card" tab; the first card's greeting closed with back.
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(landing).nextStartedActivity).setup().get()
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        @Suppress("DEPRECATION") ShadowDialog.getLatestDialog().onBackPressed()
        val cards = main.currentScreen() as DigitalCards
        settle { cards.recyclerView.childCount > 0 }

        // The card's Edit, inside the window, opens the card editor.
        val edit = cards.recyclerView.getChildAt(0).findViewById<View>(R.id.bEdit)
        assertTrue(main.canReach(edit))
        edit.performClick()
        val editor = Robolectric.buildActivity(CardEditorActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        settle()
        val editCard = editor.supportFragmentManager.fragments.filterIsInstance<EditCard>().single()

        // The user scrolls the list to a field, as laid out by the app, and types into it.
        fun field(field: QrViewField): TextInputLayout {
            val position = editCard.getViewPosition(editCard.items.indexOf(field))
            editCard.recyclerView.scrollToPosition(position)
            settle()
            val input = editCard.recyclerView.findViewHolderForAdapterPosition(position)?.itemView?.findViewById<TextInputLayout>(R.id.til)
            assertTrue("$field is not on screen (list ${editCard.recyclerView.width}x${editCard.recyclerView.height})", input?.editText != null && editor.canReach(input.editText!!))
            return input!!
        }
        // The first name shows the card's value; the user changes it.
        field(QrViewField.FirstName).editText!!.run { assertEquals("Ana", text.toString()); setText("Anabel") }
        settle()
        // The user changes the e-mail: a wrong one is refused with the field's error, a right one is taken.
        val email = field(QrViewField.Email)
        assertEquals("ana@example.com", email.editText!!.text.toString())
        email.editText!!.setText("anabel@example")
        assertEquals(editor.getString(R.string.please_enter_a_valid_email_address), email.error?.toString())
        email.editText!!.setText("anabel@example.com")
        assertEquals(null, email.error)
        settle()

        // Save (the toolbar button, inside the window) sends the card; the editor closes once the server took it.
        val save = shadowOf(editor).optionsMenu.findItem(R.id.save).actionView!!.findViewById<View>(R.id.btnSave)
        assertTrue(editor.canReach(save))
        save.performClick()
        settle { editor.isFinishing }
        assertTrue(editor.isFinishing)
        val saved = SignedInUser.call("GET", "v2/cards")
        assertTrue(saved, saved.contains("Anabel") && saved.contains("anabel@example.com"))
        // The card keeps its logo in the QR code (the editor sends back what it loaded)
        assertTrue(saved, saved.contains("\"addLogoQr\":true"))
        // It keeps its custom link, prefix, accreditation and X link, which the editor did not change
        listOf("\"slug\":\"ana-design\"", "\"payload\":\"Dr\"", "MBA", "@ana_on_x").forEach { assertTrue(saved, saved.contains(it)) }
    }
}
