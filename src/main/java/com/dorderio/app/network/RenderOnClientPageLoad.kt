/*
 * Renders chosen project pages on the device by loading each page's SVG file into an off-screen
 * WebView. run creates the WebView and builds the JavaScript callback, the WebView client and the
 * progress handler. All three share the same Ref holders, concurrent sets and mutex, so a counter
 * updated from one callback is seen by the others. It then loads the page at index 0 of pages.
 * handleLoadProgress reports loading progress and, at 100%, asks the page to call back once its
 * document is complete. loadNextUri sizes the WebView and starts a per-page timeout, and
 * notifyWebViewError makes sure a WebView failure is handled only once.
 */
package com.dorderio.app.network

import android.content.Intent
import android.graphics.Color
import android.os.CancellationSignal
import android.view.View
import android.webkit.WebView
import com.dorderio.app.activity.main.runJs
import com.dorderio.app.model.PrintOrder
import com.dorderio.app.model.Project
import com.dorderio.app.model.SvgData
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.toPixels
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.appDispatcher
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.configureWebView
import com.dorderio.core.util.createWebView
import com.dorderio.core.util.fileToUri
import com.dorderio.core.util.info
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds one export request. The Ref and array parameters are mutable holders owned by the caller,
 * so changes made by this render are visible to it and to every callback given the same holder.
 */
class RenderOnClientPageLoad(
    private val service: DownloadProjectService,
    private val shareToPackage: String?,
    private val quality: String,
    private val format: Format,
    private val project: Project,
    private val transparent: Boolean,
    private val webViewMutex: Mutex,
    private val pages: IntArray,
    private val zip: Boolean,
    private val split: Boolean,
    private val intent: Intent,
    private val requestId: String,
    private val svgDataForPage: Map<Long, SvgData>,
    private val loadedSvgs: Ref.BooleanRef,
    private val fontSources: Ref.IntRef,
    private val waitingFonts: Ref.IntRef,
    private val imageUrlsToReplace: Ref.IntRef,
    private val waitingUrlReplacements: Ref.IntRef,
    private val inProgressSnackbarWasShown: Ref.BooleanRef,
    private val progressUpdated: BooleanArray,
    private val startTimeMs: Long,
    private val printOrder: PrintOrder?
) {
    /**
     * Suspends only while the first page's URI is resolved and its load is started. Later progress
     * arrives through the WebView callbacks registered here.
     */
    suspend fun run() {
        val webView = Ref.ObjectRef<WebView?>().also {
            it.element = createWebView(service)
        }
        // An index into pages, not a page number. A new IntRef starts at 0, so rendering begins
        // with pages[0].
        var pageToLoad = Ref.IntRef()
        // Empty until loadNextUri resolves the first page's URI.
        var loadingUri = Ref.ObjectRef<String>().also { it.element = "" }
        val files = ArrayList<File>()

        // The time each page load gets before the timeout in loadNextUri fails the WebView.
        val timeoutSeconds: Long = 30L

        // Set only when sharing to either Wattpad package. Otherwise no stamp is passed to the
        // callback.
        val logStamp: String? = if (shareToPackage == App.WATTPAD.packageName || shareToPackage == App.WATTPAD_BETA.packageName) {
            "wattpad"
        } else
            null

        /**
         * Set once the WebView has failed and been destroyed, after which its load progress is ignored.
         */
        var webViewError = Ref.BooleanRef()

        // Set from SvgData.images for each page as it is loaded.
        var waitingForImagesToLoadViaJs = Ref.IntRef()
        // These sets are backed by ConcurrentHashMap because WebView callbacks and coroutines on
        // different threads add to them and read them.
        val pageLoadNotifiedUris: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
        val exportedPageIds: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
        val loadedUris: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
        val timeout = Ref.ObjectRef<Job?>()

        // Low quality JPG exports render at a reduced DPI
        val dpi = if (quality == format.extension && format == Format.JPG) {
            // For example, a JPG export whose quality equals the extension renders at 24 DPI, or
            // at 72 DPI if the project is small format. Every other case uses 300.
            if (project.isSmallFormat) 72 else 24
        } else {
            300
        }

        // Each run installs a new CancellationSignal on the service.
        service.cancellationSignal = CancellationSignal()

        // Registered under the name "Android" before the first loadUrl, so the script run in
        // handleLoadProgress can reach Android.onPageLoaded.
        webView.element?.addJavascriptInterface(
            RenderOnClientWebViewCallback(
                webViewMutex,
                exportedPageIds,
                loadingUri,
                timeout,
                webViewError,
                waitingForImagesToLoadViaJs,
                loadedUris,
                pages,
                pageToLoad,
                project,
                service,
                format,
                zip,
                split,
                webView,
                intent,
                requestId,
                quality,
                dpi,
                svgDataForPage,
                logStamp,
                loadedSvgs,
                fontSources,
                waitingFonts,
                imageUrlsToReplace,
                waitingUrlReplacements,
                inProgressSnackbarWasShown,
                progressUpdated,
                files,
                startTimeMs,
                shareToPackage,
                printOrder,
                timeoutSeconds
            ),
            "Android"
        )

        // The lambda receives the WebView's load progress as it.
        webView.element?.configureWebView {
            handleLoadProgress(
                pageLoadNotifiedUris,
                loadingUri,
                webView,
                webViewError,
                service,
                requestId,
                pages,
                pageToLoad,
                loadedSvgs,
                svgDataForPage,
                fontSources,
                waitingFonts,
                imageUrlsToReplace,
                waitingUrlReplacements,
                inProgressSnackbarWasShown,
                progressUpdated,
                project,
                it
            )
        }
        // 0 is fully transparent ARGB, so a transparent export keeps no white background behind
        // the page.
        webView.element?.setBackgroundColor(if (transparent) 0 else Color.WHITE)
        webView.element?.webViewClient = RenderOnClientWebViewClient(project, pages, pageToLoad, service, requestId, intent, webViewMutex, webViewError, webView)

        // The same helper is public so that other code holding these shared values can load later
        // pages.
        loadNextUri(pages, pageToLoad, project, loadingUri, svgDataForPage, waitingForImagesToLoadViaJs, dpi, webView, timeout, service, timeoutSeconds, loadedUris, requestId, intent, webViewMutex, webViewError)
    }

    companion object {
        /**
         * Can be called many times per page with rising progress values, up to 100.
         */
        fun handleLoadProgress(
            pageLoadNotifiedUris: MutableSet<String>,
            loadingUri: Ref.ObjectRef<String>,
            webView: Ref.ObjectRef<WebView?>,
            webViewError: Ref.BooleanRef,
            service: DownloadProjectService,
            requestId: String,
            pages: IntArray,
            pageToLoad: Ref.IntRef,
            loadedSvgs: Ref.BooleanRef,
            svgDataForPage: Map<Long, SvgData>,
            fontSources: Ref.IntRef,
            waitingFonts: Ref.IntRef,
            imageUrlsToReplace: Ref.IntRef,
            waitingUrlReplacements: Ref.IntRef,
            inProgressSnackbarWasShown: Ref.BooleanRef,
            progressUpdated: BooleanArray,
            project: Project,
            progress: Int
        ) {
            // Compares by URI, so reloading a URI that was already reported does nothing.
            if (loadingUri.element in pageLoadNotifiedUris)
                return // the page load has already been reported

            if (webView.element == null && !webViewError.element)
                service.isLoading = true

            // On cancellation the WebView is destroyed and the holder is cleared, so later calls
            // through webView.element do nothing.
            if (service.isCancelledFor(requestId)) {
                webView.element?.destroy()
                webView.element = null
            } else if (!webViewError.element) {
                val page = pages[pageToLoad.element]
                // Loading fills 45% of one page's share. For example, with pageToLoad 1, progress
                // 100 and 4 pages, (1 + 100 × 0.9 / 200) / 4 = 1.45 / 4 = 0.3625.
                val pageProgress = (pageToLoad.element + progress * 0.9F / 200) / pages.size
                service.continueRenderingOnClient(requestId, loadedSvgs, svgDataForPage, pages, fontSources, waitingFonts, imageUrlsToReplace, waitingUrlReplacements, inProgressSnackbarWasShown, progressUpdated, project, pageProgress, "loading WebView $progress% for page $page - ${loadingUri.element}")

                if (progress >= 100) {
                    // The URI is recorded before the script runs, so later 100% reports for it
                    // return at the first check and do not add another listener.
                    pageLoadNotifiedUris += loadingUri.element

                    // If the document has already finished, onPageLoaded is called at once.
                    // Otherwise it is called on the window load event, so it fires once for each
                    // time this script runs.
                    webView.element?.runJs("if(document.readyState === 'complete') { Android.onPageLoaded(); } else { window.addEventListener('load', function () { Android.onPageLoaded(); }, false); }")
                }
            }
        }

        /**
         * Reads the current index from pageToLoad and does not advance it.
         */
        suspend fun loadNextUri(
            pages: IntArray,
            pageToLoad: Ref.IntRef,
            project: Project,
            loadingUri: Ref.ObjectRef<String>,
            svgDataForPage: Map<Long, SvgData>,
            waitingForImagesToLoadViaJs: Ref.IntRef,
            dpi: Int,
            webView: Ref.ObjectRef<WebView?>,
            timeout: Ref.ObjectRef<Job?>,
            service: DownloadProjectService,
            timeoutSeconds: Long,
            loadedUris: MutableSet<String>,
            requestId: String,
            intent: Intent,
            webViewMutex: Mutex,
            webViewError: Ref.BooleanRef
        ) {
            // The array value is used directly as an index into project.pages.
            val page = pages[pageToLoad.element]
            val projectPage = project.pages[page]
            // The file-to-URI conversion runs on the background dispatcher. The result is stored
            // in the shared holder, which the progress handler and callbacks compare against.
            loadingUri.element = withContext(backgroundDispatcher) { projectPage.svgFile.fileToUri().toString() }
            // getValue throws if svgDataForPage has no entry for this page's id.
            val presentSvgData = svgDataForPage.getValue(projectPage.pageId)
            waitingForImagesToLoadViaJs.element = presentSvgData.images
            val dimensions = presentSvgData.resolvePhysicalDimensions(projectPage)

            // Converts from the page's unit at the chosen DPI, then rounds to the nearest whole
            // pixel.
            val width = dimensions.size.width.toPixels(projectPage.unit, dpi.toFloat()).roundToInt()
            val height = dimensions.size.height.toPixels(projectPage.unit, dpi.toFloat()).roundToInt()
            webView.element?.apply {
                // Lay the WebView out at the page's exact pixel size
                measure(
                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
                )
                // The WebView is never attached to a window, so it is measured and laid out by
                // hand to give it a size to render at.
                layout(0, 0, measuredWidth, measuredHeight)
            }

            // Captured so the timeout checks this call's URI even if loadingUri changes before it
            // fires.
            val uri = loadingUri.element

            info("Client rendering about to load WebView for page $page")

            // Each call replaces the stored job reference. If the URI has not been reported loaded
            // within timeoutSeconds, the WebView is failed and destroyed and the failure is shown.
            timeout.element = service.scope.launch(appDispatcher()) {
                delay(timeoutSeconds * 1000)

                if (uri in loadedUris || service.isCancelledFor(requestId))
                    return@launch // the page loaded in time or the request was cancelled

                if (notifyWebViewError(webViewMutex, webViewError, webView))
                    service.showFailure(intent, requestId, getStringWithArgs(R.string.failed_to_download_s, project.title))
            }

            webView.element?.loadUrl(loadingUri.element)
        }

        /**
         * Returns true only for the caller that first sets webViewError. The mutex serializes
         * concurrent callers, so the failure is shown at most once.
         */
        suspend fun notifyWebViewError(webViewMutex: Mutex, webViewError: Ref.BooleanRef, webView: Ref.ObjectRef<WebView?>): Boolean {
            var notified = true

            webViewMutex.withLock {
                if (!webViewError.element) {
                    webViewError.element = true

                    // The WebView is destroyed and the holder cleared inside the lock, so no other
                    // holder of the lock sees a destroyed WebView still stored.
                    webView.element?.destroy()
                    webView.element = null
                } else {
                    notified = false // the error has already been handled
                }
            }

            return notified
        }
    }
}
