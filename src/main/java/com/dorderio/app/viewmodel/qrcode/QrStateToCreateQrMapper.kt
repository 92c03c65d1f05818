/*
 * Builds the JSON request string for creating a QR code from a QrViewState, on the background
 * dispatcher. The view mode picks either a url payload or a nested vcard object, and an options
 * object always follows. The options carry the colours, the padding and an optional logo image. A
 * preview flag is added only when asked for.
 */
package com.dorderio.app.viewmodel.qrcode

import com.dorderio.app.utilities.newJsonObject
import com.dorderio.core.base.colorToHexOpaque
import com.dorderio.core.util.backgroundDispatcher
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Singleton
class QrStateToCreateQrMapper @Inject constructor() {
    suspend fun map(state: QrViewState, forPreview: Boolean = false): String = withContext(backgroundDispatcher()) {
        newJsonObject().apply {
            if (state.viewMode == QrViewMode.QrLink) {
                put("type", "url")
                // The !! throws if the map lacks this key, so every field read here must already
                // be present in state.
                put("data", state.websiteLinkTextFields[QrViewField.Url]!!.value)

            } else {
                put("type", "vcard")
                put("data", JSONObject().apply {
                    put("firstName", state.contactCardTextFields[QrViewField.FirstName]!!.value)
                    put("lastName", state.contactCardTextFields[QrViewField.LastName]!!.value)
                    put("phone", state.contactCardTextFields[QrViewField.Phone]!!.value)
                    put("email", state.contactCardTextFields[QrViewField.Email]!!.value)
                    put("jobTitle", state.contactCardTextFields[QrViewField.JobTitle]!!.value)
                    put("company", state.contactCardTextFields[QrViewField.Company]!!.value)
                    put("address", JSONObject().apply {
                        put("house", state.contactCardTextFields[QrViewField.Address]!!.value)
                        put("type", "HOME")
                    })
                    put("website", state.contactCardTextFields[QrViewField.WebsiteLink]!!.value)
                    // Slashes become dashes, so "01/02/2000" is sent as "01-02-2000".
                    put("dateOfBirth",
                        state.contactCardTextFields[QrViewField.Birthday]!!.value.replace("/", "-"))
                })
            }
            put("options", JSONObject().apply {
                // Foreground uses !! and so must be present, while a missing background colour
                // falls back to -1 before hex conversion.
                put("foreground", colorToHexOpaque(state.commonQrFields[QrViewField.BarcodeColorPicker]!!.intValue))
                put("background", colorToHexOpaque(state.commonQrFields[QrViewField.BackgroundColorPicker]?.intValue ?: -1))
                put("padding", state.commonQrFields[QrViewField.MarginAdjuster]!!.intValue)
                // A missing or empty logo value skips the whole image object, so the key is absent
                // rather than empty.
                state.commonQrFields[QrViewField.AddLogo]?.value?.takeIf { it.isNotEmpty() }?.let {
                    put("image", JSONObject().apply {
                        put("url", it)
                        put("width", "20%")
                        put("height", "20%")

                    })
                }
            })
            // When forPreview is false the key is omitted entirely, not sent as false.
            if (forPreview)  {
                put("preview", true)
            }
        }.toString()
    }
}
