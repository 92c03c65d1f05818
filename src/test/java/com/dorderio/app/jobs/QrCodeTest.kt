package com.dorderio.app.jobs

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.fragments.QrCode
import com.dorderio.app.viewmodel.qrcode.QrViewAction
import com.dorderio.app.viewmodel.qrcode.QrViewField
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ContainerActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QrCodeTest {

    /** Job 26: the QR code creator turns a typed link into a QR code: rendered for the preview, then handed on by Insert. */
    @Test
    fun aTypedLinkIsRenderedAndInsertedAsAQrCode() {
        startAppServices()
        val app = RuntimeEnvironment.getApplication()
        // No screen of the app opens the QR creator (the editor's QR action opens the web editor's own panel):
        // it is asked of the screen container by its Screen key.
        val intent = Screen.QR_CODE.intent.setClass(app, ContainerActivity::class.java)
        val activity = Robolectric.buildActivity(ContainerActivity::class.java, intent).setup().get()
        settle()
        val qr = activity.supportFragmentManager.findFragmentById(R.id.container) as QrCode
        // What the screen hands to its host: the code to render and the code to insert
        val sent = mutableListOf<QrViewAction>()
        qr.viewModel.events.onEach { sent += it }.launchIn(activity.lifecycleScope)

        // The link tab lists the URL field and the code's colours and margin; Insert waits for a link.
        assertEquals(listOf(QrViewField.Url, QrViewField.BackgroundColorPicker, QrViewField.BarcodeColorPicker, QrViewField.MarginAdjuster), qr.items)
        val insert = activity.findViewById<MaterialButton>(R.id.bInsert)
        assertFalse(insert.isEnabled)

        // Typing a link into the URL row (the list is laid out by hand: its refresh layout is not measured here)
        val rows = qr.recyclerView.apply { measure(0, 0); layout(0, 0, 1080, 4000) }
        settle()
        val urlField = (0 until rows.childCount).firstNotNullOf { rows.getChildAt(it).findViewById<TextInputLayout>(R.id.til) }
        assertEquals("URL", urlField.hint)
        urlField.editText!!.setText("https://dorderio.example/menu")
        settle()
        assertTrue(insert.isEnabled)
        insert.performClick()
        settle()

        // The link was sent for the preview, and Insert hands on the QR code of the link with the default colours and margin.
        val preview = JSONObject(sent.filterIsInstance<QrViewAction.GeneratePreview>().last().data)
        assertEquals("https://dorderio.example/menu", preview.getString("data"))
        assertTrue(preview.getBoolean("preview"))
        val qrCode = JSONObject(sent.filterIsInstance<QrViewAction.InsertQr>().single().data)
        assertEquals("url", qrCode.getString("type"))
        assertEquals("https://dorderio.example/menu", qrCode.getString("data"))
        val options = qrCode.getJSONObject("options")
        // The default margin is the first commit's QrDefaultSizeSupplier's "1" module
        assertEquals(listOf("#000000", "#FFFFFF", 1), listOf(options.get("foreground"), options.get("background"), options.get("padding")))
        assertFalse(qrCode.has("preview"))
    }
}
