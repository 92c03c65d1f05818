package com.dorderio.app.jobs

import android.content.ClipboardManager
import android.view.View
import app.dispatch.CoroutineDispatchers
import com.dorderio.app.DialogScreen
import com.dorderio.app.Dorderio
import com.dorderio.app.network.DigitalCardRepository
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.util.withArgs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.BackendServer
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ShareCardTest {
    @After fun tearDown() = TestBackend.stop()

    @Test
    fun shareCardCopiesItsLink() {
        TestBackend.start()
        // A card saved earlier on the card service (test setup), which the app loads as the cards list does.
        (URL(BackendServer.baseUrl() + "v2/cards").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true; setRequestProperty("Content-Type", "application/json")
            outputStream.use { it.write("""{"layoutId":1,"slug":"ana-lopez","items":[{"sortIndex":0,"type":"FIRST_NAME","title":"First name","payload":"Ana"}]}""".toByteArray()) }
            // The card must exist before getCards runs, so anything but 201 stops the test here.
            assertEquals(201, responseCode)
        }
        // The pair is the HTTP status and a nullable list, so cards!! is only reached after the
        // 200 check.
        val (status, cards) = runBlocking { DigitalCardRepository(Dorderio.repository.api, CoroutineDispatchers()).getCards(true) }
        assertEquals(200, status)
        val card = cards!!.single()

        // The cards list's share button opens the share dialog with the card.
        val activity = Robolectric.buildActivity(ContainerActivity::class.java).setup().get()
        val dialog = DialogScreen.SHARE_CARD.create()
        // The card is put in the arguments before showDialog, so the dialog already has it when it
        // is shown.
        dialog.withArgs("argCardDetails" to card)
        activity.showDialog(dialog)
        settle()

        // Its QR code is ready, and "Copy link" puts the card's link on the clipboard.
        val view = dialog.requireView()
        // GONE here means the QR code has finished loading.
        assertEquals(View.GONE, view.findViewById<View>(R.id.flQrLoading).visibility)
        // Finds the button by its visible text; single() fails if no view or several views carry
        // "Copy link".
        ArrayList<View>().also { view.findViewsWithText(it, "Copy link", View.FIND_VIEWS_WITH_TEXT) }.single().performClick()
        settle(3)
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)
        // The expected link ends in "ana-lopez", the slug posted above. A missing clip turns into
        // the text "null" and fails this comparison.
        assertEquals("https://cardlink.example/ana-lopez", clipboard.primaryClip?.getItemAt(0)?.text.toString())
    }
}
