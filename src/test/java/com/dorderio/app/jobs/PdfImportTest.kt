package com.dorderio.app.jobs

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.dorderio.app.AppConfig
import com.dorderio.app.model.Cache
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.PdfImportService
import com.dorderio.app.utilities.companyId
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.base.prefs
import com.dorderio.core.util.intentFor
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.BackendServer
import java.io.File

/** Importing a PDF into an editable design, as the conversion for editing starts the import service for an uploaded PDF. */
@RunWith(RobolectricTestRunner::class)
class PdfImportTest {
    private val client = FirestarterK.client

    @After
    fun tearDown() {
        FirestarterK.client = client
        TestBackend.stop()
    }

    @Test
    fun aPdfIsImportedIntoADesignOfItsPagesAndText() {
        val app = RuntimeEnvironment.getApplication()
        TestBackend.start()
        val credentials = SignedInUser.signUp("import@example.com").getJSONObject("credentials")
        prefs().edit().putString(AppConfig.USER_TOKEN, credentials.getString("token")).putString(AppConfig.USER_HASH, credentials.getString("hash")).apply()
        // The environment override does not move the PDF service's host (AppConfig.gilesUrl): the stand-in plays it here.
        FirestarterK.client = client.newBuilder().addInterceptor { chain ->
            val url = chain.request().url.toString()
            if (!url.startsWith(AppConfig.gilesUrl)) chain.proceed(chain.request())
            else chain.proceed(chain.request().newBuilder().url(BackendServer.baseUrl() + "giles/" + url.removePrefix(AppConfig.gilesUrl)).build())
        }.build()

        // Test setup: a one-page letter-size PDF with one line of text on the device, uploaded to the stand-in, and the
        // preferences the app's upload leaves for it (its name, its local copy).
        PDFBoxResourceLoader.init(app)
        val pdf = File(app.filesDir, "Offer.pdf")
        PDDocument().use { doc ->
            val page = PDPage().also { doc.addPage(it) }
            PDPageContentStream(doc, page).use { text ->
                text.beginText(); text.setFont(PDType1Font.HELVETICA_BOLD, 24f); text.newLineAtOffset(72f, 700f)
                text.showText("Spring offer"); text.endText()
            }
            doc.save(pdf)
        }
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("path", "pdfs")
            .addFormDataPart("userfile", "Offer.pdf", pdf.readBytes().toRequestBody("application/pdf".toMediaType())).build()
        val uploaded = JSONObject(OkHttpClient().newCall(Request.Builder().url(BackendServer.baseUrl() + "directupload").post(body).build()).execute().body!!.string()).getString("url")
        userPrefs().edit().putString("prefsKeyNameForUrl_$uploaded", "Offer.pdf").putString("prefsKeyPdfFilePathForUrl_$uploaded", pdf.path)
            .putString("prefsKeyUrlForPath_${pdf.path}", uploaded).apply()

        // The import service started with the intent the app builds for an uploaded PDF to edit (ConvertToPdfServiceHandleIntent).
        val intent = app.intentFor<PdfImportService>("item" to uploaded, "argFolderId" to 0L).setData(null)
        Robolectric.buildService(PdfImportService::class.java, intent).create().startCommand(0, 1)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        fun texts() = notifications.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
        for (i in 0 until 150) {
            settle(1)
            if (texts().any { it == "Processing" || it.startsWith("Failed") }) break
        }

        // The service queued the import ("Processing"), and the design made for it holds the PDF's page and its text.
        assertTrue(texts().toString(), texts().contains("Processing"))
        val design = JSONArray(SignedInUser.call("GET", "brand/companies/$companyId/designs")).getJSONObject(0)
        assertEquals("Offer.pdf", design.getString("name"))
        assertTrue(design.getBoolean("parsed_pdf"))
        val page = design.getJSONArray("pages").getJSONObject(0)
        assertEquals(612.0, page.getDouble("width"), 0.1)
        val element = page.getJSONArray("elements").getJSONObject(0)
        assertEquals("Spring offer", element.getString("text"))
        assertEquals("Helvetica:700", element.getString("font"))
        // The PDF's font went to the user's font library, which the app read back before submitting.
        assertEquals(listOf("Helvetica"), Cache.userBrandKitFonts?.map { it.family })
    }
}
