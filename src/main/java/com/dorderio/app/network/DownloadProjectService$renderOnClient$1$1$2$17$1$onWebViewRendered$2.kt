/*
 * Handles the outcome of rendering one page on the client, called with that page's output file or
 * with null on failure. A null file fails the whole request at once. Otherwise the file is
 * appended to the shared files list, progress is reported and the shared page index is advanced.
 * While pages remain, the next page is loaded into the same web view; after the last page the web
 * view is destroyed and the request is either completed with the rendered files directly or the
 * per-page files are merged first. The Ref holders carry state across calls for successive pages,
 * so each call depends on the index left by the previous one.
 */
package com.dorderio.app.network

import android.content.Intent
import android.webkit.WebView
import com.dorderio.app.model.PrintOrder
import com.dorderio.app.model.Project
import com.dorderio.app.model.ProjectPage
import com.dorderio.app.model.SvgData
import com.dorderio.app.utilities.mergePdfs
import com.dorderio.core.util.info
import com.dorderio.core.util.warn
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlin.jvm.internal.Ref

/**
 * Most constructor values are passed through unchanged to continueRenderingOnClient, loadNextUri
 * or the completion calls; loadingIndexInPages, files and webView are the ones this class mutates.
 */
internal class `DownloadProjectService$renderOnClient$1$1$2$17$1$onWebViewRendered$2`(
    private val files: MutableList<File>,
    private val service: DownloadProjectService,
    private val loadingIndexInPages: Ref.IntRef,
    private val pages: IntArray,
    private val format: Format,
    private val page: Int,
    private val projectPage: ProjectPage,
    private val requestId: String,
    private val renderDirectlyToExternalFile: Boolean,
    private val webView: Ref.ObjectRef<WebView?>,
    private val startTimeMs: Long,
    private val intent: Intent,
    private val shareToPackage: String?,
    private val printOrder: PrintOrder?,
    private val project: Project,
    private val loadedSvgs: Ref.BooleanRef,
    private val svgDataForPage: Map<Long, SvgData>,
    private val fontSources: Ref.IntRef,
    private val waitingFonts: Ref.IntRef,
    private val imageUrlsToReplace: Ref.IntRef,
    private val waitingUrlReplacements: Ref.IntRef,
    private val inProgressSnackbarWasShown: Ref.BooleanRef,
    private val progressUpdated: BooleanArray,
    private val loadingUri: Ref.ObjectRef<String>,
    private val waitingForImagesToLoadViaJs: Ref.IntRef,
    private val dpi: Int,
    private val timeout: Ref.ObjectRef<Job?>,
    private val timeoutSeconds: Long,
    private val loadedUris: MutableSet<String>,
    private val webViewMutex: Mutex,
    private val webViewError: Ref.BooleanRef
) : suspend (File?) -> Unit {

    override suspend fun invoke(file: File?) {
        if (file != null) {
            files.add(file)
            // Progress uses the index before it is advanced: with 4 pages, the first page reports
            // (0 + 1) / 4 = 0.25 and the last reports (3 + 1) / 4 = 1.0.
            service.continueRenderingOnClient(
                requestId, loadedSvgs, svgDataForPage, pages, fontSources, waitingFonts,
                imageUrlsToReplace, waitingUrlReplacements, inProgressSnackbarWasShown, progressUpdated, project,
                (loadingIndexInPages.element + 1f) / pages.size, "rendered $format for page $page"
            )
        }
        if (file == null) {
            warn("Client rendering failed to render $format for page $page with ID ${projectPage.id}")
            service.failRequest(requestId)
            return
        }

        // More pages left: render the next one in the same web view
        if (++loadingIndexInPages.element < pages.size) {
            // The condition has already incremented the index, so loadNextUri sees the position of
            // the page to render next; with 4 pages, rendering stops once the index reaches 4.
            RenderOnClientPageLoad.loadNextUri(
                pages, loadingIndexInPages, project, loadingUri, svgDataForPage, waitingForImagesToLoadViaJs, dpi,
                webView, timeout, service, timeoutSeconds, loadedUris, requestId, intent, webViewMutex, webViewError
            )
            return
        }

        info(
            "Client rendering finished to render $format for all pages" +
                if (renderDirectlyToExternalFile) ", trying to complete download request now" else ""
        )
        // Clearing the shared reference after destroying the view means other code holding this
        // Ref sees no web view rather than a destroyed one.
        webView.element?.destroy()
        webView.element = null

        if (renderDirectlyToExternalFile) {
            // Elapsed time is shown in seconds, e.g. 2500 ms becomes 2.5.
            info("Client rendering completing download request after ${(System.currentTimeMillis() - startTimeMs) / 1000.0} seconds")
            // The last page's file supplies the path and name, while the whole files list is
            // passed along as well.
            DownloadProjectService.completeDownloadRequest(
                service, intent, format, file.path, file.name, shareToPackage, printOrder, requestId, files
            )
            return
        }

        // The completion object is passed as a method reference, so it runs when mergePdfs invokes
        // its callback rather than here.
        service.continueRenderingOnClient(
            requestId, loadedSvgs, svgDataForPage, pages, fontSources, waitingFonts,
            imageUrlsToReplace, waitingUrlReplacements, inProgressSnackbarWasShown, progressUpdated, project,
            1f, "rendered $format for all pages, merging ${files.size} files"
        )
        // Merge the per-page files into one document before completing the request
        mergePdfs(
            service, files, project.title, service.scope,
            WebViewRenderedCompletion(
                startTimeMs, service, intent, format, shareToPackage, printOrder, requestId
            )::invoke
        )
    }
}
