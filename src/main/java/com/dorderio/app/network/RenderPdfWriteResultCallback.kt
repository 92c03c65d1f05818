/*
 * Handles the outcome of a WebView PDF write for the download service, and every outcome first
 * cancels the shared job and finishes the print adapter. A cancelled write copies the PDF file to
 * the external URI and reports null. A failure with no message asks the service to render again
 * with the attempt count raised. Any other failure copies the file, falls back to server rendering
 * and reports null. A finished write reports the PDF file, and all follow-up work runs in the
 * service scope on the IO dispatcher.
 */
package com.dorderio.app.network

import android.net.Uri
import android.print.PageRange
import android.print.PrintDocumentAdapter
import android.webkit.WebView
import android.content.Intent
import com.dorderio.app.model.Dimensions
import com.dorderio.app.model.Project
import com.dorderio.core.util.copyPdfToUri
import com.dorderio.core.util.getIoDispatcher
import com.dorderio.core.util.info
import com.dorderio.core.util.warn
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import android.print.WriteResultCallbackCompat
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Holds every argument renderPdf needs, so that a retry repeats the same request; job is a shared
 * holder whose element may be null.
 */
class RenderPdfWriteResultCallback(
    private val job: Ref.ObjectRef<Job>,
    private val adapter: PrintDocumentAdapter,
    private val service: com.dorderio.app.network.DownloadProjectService,
    private val callback: suspend (java.io.File?) -> kotlin.Unit,
    private val pdfFile: File,
    private val retryAttempt: Int,
    private val webView: WebView,
    private val intent: Intent,
    private val requestId: String,
    private val format: Format,
    private val dpi: Int,
    private val project: Project,
    private val page: Int,
    private val dimensions: Dimensions,
    private val titleOverride: String,
    private val toExternalFile: Boolean,
    private val externalUri: Uri
) : WriteResultCallbackCompat() {
    /**
     * Cancels the held job, if any, before finishing the adapter; each of the three outcomes calls
     * this first.
     */
    fun cancelJobAndFinish() {
        job.element?.cancel()
        adapter.onFinish()
    }

    override fun onWriteCancelled() {
        // A null job gives null != true, so the block still runs; it is skipped only when the held
        // job is already cancelled.
        if (job.element?.isCancelled != true) {
            cancelJobAndFinish()
            com.dorderio.core.util.warn("Client rendering WebView PDF printing write cancelled")
            service.setNotificationActive(true)

            service.scope.launch(getIoDispatcher()) {
                copyPdfToUri(
                    contentResolver = service.contentResolver,
                    file = pdfFile,
                    toUri = externalUri
                )
                callback(null)
            }
        }
    }

    override fun onWriteFailed(error: CharSequence?) {
        cancelJobAndFinish()
        com.dorderio.core.util.warn("Client rendering WebView PDF printing write failed with error: $error")

        // Retry rendering a limited number of times when no error message was given
        if (error == null && retryAttempt < 4) {
            // retryAttempt values 0 to 3 relaunch; an attempt of 3 relaunches with 4, and a
            // failure at 4 takes the else branch.
            service.scope.launch(getIoDispatcher()) {
                service.renderPdf(
                    webView,
                    intent,
                    requestId,
                    format,
                    dpi,
                    project,
                    page,
                    dimensions,
                    titleOverride,
                    toExternalFile,
                    callback,
                    retryAttempt + 1,
                    pdfFile,
                    externalUri
                )
            }
        } else
            service.scope.launch(getIoDispatcher()) {
                copyPdfToUri(
                    contentResolver = service.contentResolver,
                    file = pdfFile,
                    toUri = externalUri
                )
                // Runs only after the copy returns, and the callback then gets null rather than a
                // file.
                service.fallbackToServerRender(intent)
                callback(null)
            }
    }

    /**
     * The page ranges are not read; success is reported with the whole pdfFile.
     */
    override fun onWriteFinished(pages: Array<PageRange>) {
        cancelJobAndFinish()
        com.dorderio.core.util.info("Client rendering WebView PDF printing write finished")

        service.scope.launch(getIoDispatcher()) {
            callback(pdfFile)
        }
    }
}
