/*
 * Turns a print adapter's layout result into a PDF, written either to a content URI or to a local
 * file, and hands each outcome back to the service. A cancelled or failed layout finishes the
 * adapter and then calls the matching service handler on the main dispatcher. A finished layout
 * opens a read-write descriptor on the IO dispatcher, arms a timeout job in the shared job holder,
 * and then starts the adapter's write. Errors from that path go to finishOnError, which falls back
 * to server rendering unless the error is a cancellation.
 */
package com.dorderio.app.network

import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import com.dorderio.core.util.copyFileToUri
import com.dorderio.core.util.info
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchOnDispatcher
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.warn
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.print.LayoutResultCallbackAdapter

/**
 * The timeout holder is a mutable reference, so the job set in onLayoutFinished replaces whatever
 * it held and is visible to any code sharing that reference.
 */
class RenderPdfLayoutResultCallback(
    private val service: DownloadProjectService,
    private val timeout: Ref.ObjectRef<Job>,
    private val printAdapter: PrintDocumentAdapter,
    private val writeResultCallback: RenderPdfWriteResultCallback,
    private val externalUri: Uri?,
    private val pdfFile: File,
    private val timeoutSeconds: Long,
    private val intent: Intent, 
    private val callback: (suspend (File?) -> Unit),
) : LayoutResultCallbackAdapter() {
    override fun onLayoutCancelled() {
        printAdapter.onFinish()
        warn("Client rendering WebView PDF printing layout cancelled")
        // Only the cancel path re-enables the service notification before handing off.
        service.setNotificationActive(true)
        service.scope.launch(mainDispatcher()) {
            service.renderPdfOnLayoutCancelled(
                pdfFile,
                externalUri,
                callback,
            )
        }
    }

    override fun onLayoutFailed(error: CharSequence?) {
        printAdapter.onFinish()
        warn("Client rendering WebView PDF printing layout failed with error: $error")
        service.scope.launch(mainDispatcher()) {
            service.renderPdfOnLayoutFailed(
                pdfFile,
                externalUri,
                intent,
                callback,
            )
        }
    }

    override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
        // A null throwable is ignored; any other is forwarded together with this callback's own
        // file, URI, intent and callback.
        val catchExceptions: Throwable?.() -> Unit = {
            this?.also { e ->
                finishOnError(service, pdfFile, externalUri, intent, callback, e)
            }
        }

        service.scope.launchOnDispatcher(
            mainDispatcher(),
            {
                val descriptor = withContext(ioDispatcher()) {
                    info("Client rendering WebView PDF printing layout finished")
                    val descriptor = if (externalUri != null) {
                        service.contentResolver.openFileDescriptor(
                            externalUri,
                            "rw",
                            service.cancellationSignal
                        )
                    } else {
                        // createNewFile does nothing if the file already exists, so an earlier
                        // file at this path is opened as it is rather than recreated.
                        pdfFile.createNewFile()
                        ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_WRITE)
                    }

                    info("Client rendering WebView PDF printing write start")
                    descriptor
                }

                // Give up on the write if the adapter does not respond in time
                timeout.element = service.scope.launch(ioDispatcher()) {
                    // For example, a timeoutSeconds of 30 gives a 30000 ms delay before the
                    // cancellation signal fires.
                    val timeoutMs = TimeUnit.SECONDS.toMillis(timeoutSeconds)
                    delay(timeoutMs)
                    service.cancellationSignal?.cancel()
                    warn("Client rendering WebView PDF printing write timed out, not responding after $timeoutSeconds seconds")
                    // NonCancellable keeps renderPdfOnLayoutFinished running even if this timeout
                    // job is cancelled after the delay has passed; cancelling during the delay
                    // skips it entirely.
                    withContext(mainDispatcher() + NonCancellable) {
                        service.renderPdfOnLayoutFinished(
                            printAdapter,
                            pdfFile,
                            externalUri,
                            intent,
                            callback,
                        )
                    }
                }

                // PageRange(0, 0) asks the adapter for the single page at index 0, written into
                // the descriptor opened above.
                printAdapter.onWrite(
                    arrayOf(PageRange(0, 0)),
                    descriptor,
                    service.cancellationSignal,
                    writeResultCallback,
                )
            },
            onCompletion = catchExceptions,
        )
    }

    companion object {
        fun finishOnError(
            service: DownloadProjectService,
            pdfFile: File,
            externalUri: Uri?,
            intent: Intent,
            callback: suspend (File?) -> Unit,
            throwable: Throwable?
        ) {
            throwable?.also { e ->
                service.scope.launch(mainDispatcher()) {
                    copyFileToUri(service.contentResolver, pdfFile, externalUri)

                    // Coroutine cancellation surfaces as this exception type, so a cancelled job
                    // only copies the file and neither falls back nor reports null.
                    if (e !is CancellationException) {
                        service.fallbackToServerRender(intent)
                        callback(null)
                    }
                }
            }
        }
    }
}
