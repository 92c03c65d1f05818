/*
 * Turns an audio URI into an AUDIO VideoPart and reports it, or an error, through the callback. An
 * http URI is first downloaded under filesDir, and the OkHttp call is handed to onHeavyProcessing
 * before the download; any other URI is used as a local path. Metadata read from that path
 * supplies the part's duration.
 */
package com.dorderio.app.model

import android.content.Context
import com.dorderio.app.utilities.MediaHelper
import com.dorderio.app.utilities.httpClient
import com.dorderio.core.base.filesDir
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.fileNameOf
import com.dorderio.core.util.folderNameOf
import com.dorderio.core.util.invoke
import com.dorderio.core.util.runCatchingSuspending
import com.dorderio.core.util.startsWithHttp
import com.dorderio.core.util.useSuspending
import okhttp3.Call
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream

private suspend fun createAudio(
    context: WeakRefHolder<Context>,
    uri: String,
    callback: suspend (WeakRefHolder<Context>, VideoPart?, Throwable?) -> Unit,
    onHeavyProcessing: ((Call) -> Unit)?
) {
    // Set only after a download completes, and decides whether the part keeps the remote URI.
    var downloaded = false

    val path: String = if (uri.startsWithHttp) {
        val request = Request.Builder().url(uri).build()
        val call = httpClient().newCall(request)

        runCatchingSuspending<String> {
            val folderName = uri.folderNameOf
            val parent = File(filesDir, folderName)
            parent.mkdirs()
            val saved = File(parent, uri.fileNameOf)

            context { onHeavyProcessing?.invoke(call) } // Hand the call to the caller before the download starts

            // execute blocks until the response arrives; a null body throws and ends up in
            // getOrElse below.
            val body = call.execute().body!!

            body.byteStream().useSuspending { bis ->
                copyAudioStream(bis, FileOutputStream(saved))
            }

            downloaded = true
            saved.path
        }.getOrElse {
            // A cancelled download is not reported as an error
            return callback(context, null, if (call.isCanceled()) null else it)
        }
    } else {
        uri
    }

    var error: Throwable? = null
    // A metadata failure is stored in error and passed to the callback with a null part.
    val audioMetadata = runCatchingSuspending {
        MediaHelper.getAudioMetadataOrThrow(path)
    }.getOrElse {
        error = it
        null
    }

    if (audioMetadata != null) {
        val audioPart = VideoPart(VideoPart.Type.AUDIO)

        // For a downloaded file, url keeps the remote URI while asset points at the local copy.
        if (downloaded)
            audioPart.url = uri

        audioPart.asset = path
        audioPart.duration = audioMetadata.duration
        callback(context, audioPart, null)
    } else
        callback(context, null, error)
}
