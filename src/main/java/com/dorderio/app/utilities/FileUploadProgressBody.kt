/*
 * An OkHttp request body that streams a file to the request sink chunk by chunk. After each chunk
 * it stores the fraction sent in a shared float holder and asks an optional progress callback
 * whether to continue. When the callback answers false, writing stops and the transfer is passed
 * to finishTransferFlagged as canceled, together with the shared fallback and done flags.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.verbose
import java.io.File
import java.util.Locale
import kotlin.jvm.internal.Ref
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

class FileUploadProgressBody(
    private val file: File,
    private val mimeType: String,
    private val url: String,
    private val key: String,
    private val progressValue: Ref.FloatRef,
    private val logPath: String,
    private val progress: ((Float) -> Boolean)?,
    private val fallbackInProgress: Ref.BooleanRef,
    private val done: Ref.BooleanRef,
    private val completion: ((FileUpload, String, String, Boolean) -> Unit)?
) : RequestBody() {

    override fun contentLength() = file.length()

    override fun contentType() = mimeType.toMediaTypeOrNull()

    override fun writeTo(sink: BufferedSink) {
        // Streams the file in chunks, reporting progress; a false answer from the progress callback cancels the upload
        var canceled = false
        file.source().use { source ->
            var byteCount = 0L
            // Each read moves up to 2048 bytes straight into the sink's buffer, and -1 marks the
            // end of the file.
            var read: Long = source.read(sink.buffer, 2048)

            while (read != -1L) {
                byteCount += read
                // The fraction is bytes read so far over the file length, so 4096 of 8192 bytes
                // gives 0.5.
                progressValue.element = (byteCount.toFloat() / file.length())
                verbose("Upload progress: ${String.format(Locale.US, "%.2f", progressValue.element * 100)}% : $logPath")
                sink.flush()

                // The callback is only asked while the fraction is at most 1, and a missing
                // callback never cancels.
                if (progressValue.element <= 1 && progress != null && !progress(progressValue.element)) {
                    canceled = true
                    break
                }

                read = source.read(sink.buffer, 2048)
            }
        }

        if (canceled)
            finishTransferFlagged(fallbackInProgress, done, logPath, completion, file, FileUpload.CANCELED, url, key)
    }

}
