package com.dorderio.app.utilities

import android.content.Context
import android.graphics.Bitmap
import com.dorderio.app.Dorderio
import com.dorderio.core.util.mainDispatcher
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * QR codes of digital cards, made by QRGenerator.
 */
object QrCodeUtils {

    /**
     * The QR code of [url], cached under the card [id]; [onLoaded] gets it on the main thread.
     */
    fun loadQr(id: String, url: String, onLoaded: (Bitmap) -> Unit) =
        QRGenerator.getOrCreateQrBitmap(Dorderio.appScope, id, url, onResult = onLoaded)

    /**
     * Saves the QR code to the gallery as [displayName]; [onSaved] gets the new image's address,
     * null when saving failed.
     */
    fun saveToGallery(context: Context, bitmap: Bitmap, displayName: String, onSaved: (String?) -> Unit) {
        Dorderio.appScope.launch {
            val uri = QRGenerator.saveQrToGallery(context.applicationContext, bitmap, displayName)
            withContext(mainDispatcher) { onSaved(uri) }
        }
    }

    /**
     * Writes the QR code of [url] to a PNG in the cache, named after the card [id].
     */
    @Throws(IOException::class)
    fun createQrFile(context: Context, url: String, id: String): File =
        runBlocking(Dispatchers.IO) { QRGenerator.generateQrFile(context.applicationContext, url, "qr_$id") }
            ?: throw IOException("The QR code of card $id could not be written")
}
