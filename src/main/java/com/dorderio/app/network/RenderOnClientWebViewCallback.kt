/*
 * Acts as the JavaScript bridge for a WebView that renders project pages on the device, deciding
 * when the current page is ready and then starting its render. The page script calls its annotated
 * methods on a WebView background thread, and each call launches a coroutine on the service scope
 * with the app dispatcher. All state is shared with the caller through Ref holders, sets and
 * arrays, and readiness is checked under the shared mutex. When a page is ready, the job in
 * renderJob is canceled, progress is reported through continueRenderingOnClient, and
 * DownloadProjectService.renderPage runs with a completion object that carries the shared state
 * forward.
 */
package com.dorderio.app.network

import android.content.Intent
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.dorderio.app.model.PrintOrder
import com.dorderio.app.model.Project
import com.dorderio.app.model.SvgData
import com.dorderio.core.util.appDispatcher
import com.dorderio.core.util.info
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RenderOnClientWebViewCallback(
    private val mutex: Mutex,
    private val loadedPageIds: MutableSet<String>,
    private val currentPageId: Ref.ObjectRef<String>,
    private val renderJob: Ref.ObjectRef<Job?>,
    private val webViewError: Ref.BooleanRef,
    private val pendingImages: Ref.IntRef,
    private val renderedPageIds: MutableSet<String>,
    private val pageIndices: IntArray,
    private val pageIndex: Ref.IntRef,
    private val project: Project,
    private val service: DownloadProjectService,
    private val format: Format,
    private val allowMultipleFiles: Boolean,
    private val forceSingleFile: Boolean,
    private val webView: Ref.ObjectRef<WebView?>,
    private val intent: Intent,
    private val requestId: String,
    private val tag: String,
    private val flags: Int,
    private val svgByPageId: Map<Long, SvgData>,
    private val outputPath: String?,
    private val clientRenderFailed: Ref.BooleanRef,
    private val imageLoads: Ref.IntRef,
    private val imageFailures: Ref.IntRef,
    private val pagesRendered: Ref.IntRef,
    private val pagesFinished: Ref.IntRef,
    private val finished: Ref.BooleanRef,
    private val pageRendered: BooleanArray,
    private val files: MutableList<File>,
    private val startTime: Long,
    private val customName: String?,
    private val printOrder: PrintOrder?,
    private val timeout: Long
) {

    /**
     * Called by the page script once its content is in place; readiness also depends on images, so
     * the full check runs afterwards rather than rendering here.
     */
    @JavascriptInterface
    fun onPageLoaded() {
        info("Client rendering onPageLoaded(), ${pendingImages.element} images left")

        // Records whatever page is current when the script calls in, so a late call from an
        // earlier page counts toward the page now loading.
        loadedPageIds += currentPageId.element

        service.scope.launch(appDispatcher()) {
            checkWebViewRendered()
        }
    }

    @JavascriptInterface
    fun onImageLoadSuccess() {
        notifyImageLoaded(true)
    }

    @JavascriptInterface
    fun onImageLoadFail() {
        notifyImageLoaded(false)
    }

    /**
     * Both image callbacks end up here, passing this callback, the mutex and the pending image
     * count to ImageLoadedCompletion.
     */
    private fun notifyImageLoaded(success: Boolean) =
        service.scope.launch(appDispatcher()) {
            onImageLoaded(success, service, requestId, intent, project, mutex, this@RenderOnClientWebViewCallback, webViewError, webView, pendingImages)
        }

    /**
     * The && chain short-circuits, so renderedPageIds.add only runs once the other three
     * conditions hold, and it returns false if the id is already present. If onPageLoaded and the
     * last image callback both see a ready page, only the first to reach add renders it.
     */
    internal suspend fun checkWebViewRendered() {
        if (mutex.withLock { !webViewError.element && pendingImages.element < 1 && currentPageId.element in loadedPageIds && renderedPageIds.add(currentPageId.element) }) {
            // Stops the pending render job, if there is one, before this page's render starts.
            renderJob.element?.cancel()
            onWebViewRendered()
        }
    }

    private suspend fun onWebViewRendered() {
        // The id is already in the set from checkWebViewRendered, so this add changes nothing.
        renderedPageIds += currentPageId.element

        // pageIndex holds a position in pageIndices, which maps to an index in project.pages; with
        // pageIndices [0, 2, 5] and position 1, page 2 is rendered.
        val pageIndex = pageIndices[this.pageIndex.element]
        val page = project.pages[pageIndex]
        info("Client rendering finished loading WebView for page $pageIndex - ${currentPageId.element}")
        // The half step marks the page as loaded but not yet rendered; position 1 of 3 gives (1 +
        // 0.5) / 3 = 0.5.
        val progress = (this.pageIndex.element + .5f) / pageIndices.size

        renderClientPage(service, requestId, clientRenderFailed, svgByPageId, pageIndices, imageLoads, imageFailures, pagesRendered, pagesFinished, finished, pageRendered, project, progress, "loaded WebView for page $pageIndex, now rendering")

        // && binds tighter than ||. A PNG with multiple files allowed, 3 pages and no forcing
        // gives false, so one file is written per page.
        val singleFileOutput = format != Format.PDF && !allowMultipleFiles || pageIndices.size == 1 || forceSingleFile
        // If webView has been cleared, this returns without rendering. getValue throws if no
        // SvgData exists for the page ID.
        DownloadProjectService.renderPage(service, webView.element ?: return, intent, requestId, format, tag, flags, project, pageIndex, svgByPageId.getValue(page.pageId).resolvePhysicalDimensions(page), outputPath, singleFileOutput, `DownloadProjectService$renderOnClient$1$1$2$17$1$onWebViewRendered$2`(files, service, this.pageIndex, pageIndices, format, pageIndex, page, requestId, singleFileOutput, webView, startTime, intent, customName, printOrder, project, clientRenderFailed, svgByPageId, imageLoads, imageFailures, pagesRendered, pagesFinished, finished, pageRendered, currentPageId, pendingImages, flags, renderJob, timeout, renderedPageIds, mutex, webViewError))
    }
}

/**
 * Builds an ImageLoadedCompletion and invokes it at once.
 */
private suspend fun onImageLoaded(
    success: Boolean,
    service: DownloadProjectService,
    requestId: String,
    intent: Intent,
    project: Project,
    mutex: Mutex,
    callback: RenderOnClientWebViewCallback,
    webViewError: Ref.BooleanRef,
    webView: Ref.ObjectRef<WebView?>,
    pendingImages: Ref.IntRef
) = ImageLoadedCompletion(success, service, requestId, intent, project, mutex, callback, webViewError, webView, pendingImages)()

/**
 * Forwards to continueRenderingOnClient, which reports the given progress and message.
 */
private suspend fun renderClientPage(
    service: DownloadProjectService,
    requestId: String,
    clientRenderFailed: Ref.BooleanRef,
    svgByPageId: Map<Long, SvgData>,
    pageIndices: IntArray,
    imageLoads: Ref.IntRef,
    imageFailures: Ref.IntRef,
    pagesRendered: Ref.IntRef,
    pagesFinished: Ref.IntRef,
    finished: Ref.BooleanRef,
    pageRendered: BooleanArray,
    project: Project,
    progress: Float,
    message: String
) = service.continueRenderingOnClient(requestId, clientRenderFailed, svgByPageId, pageIndices, imageLoads, imageFailures, pagesRendered, pagesFinished, finished, pageRendered, project, progress, message)
