/*
 * Turns WebView load errors during client rendering into a single outcome for the download
 * request. Both onReceivedError overloads pass the URL, description and code to
 * reportWebViewError. That method sorts timeouts, connect errors and host lookup failures into one
 * group and all other errors into the other. In a coroutine, only the first error acts, and only
 * if the request was not canceled: the first group shows a failure, the other falls back to server
 * rendering.
 */
package com.dorderio.app.network

import android.annotation.TargetApi
import android.content.Intent
import android.os.Build
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dorderio.app.model.Project
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.appDispatcher
import com.dorderio.core.util.error
import com.dorderio.core.util.warn
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.launch

class RenderOnClientWebViewClient(
    private val project: Project,
    private val pageIndices: IntArray,
    private val pageIndex: Ref.IntRef,
    private val service: DownloadProjectService,
    private val requestId: String,
    private val intent: Intent,
    private val mutex: Mutex,
    private val webViewError: Ref.BooleanRef,
    private val webView: Ref.ObjectRef<WebView?>
) : WebViewClient() {
    private fun reportWebViewError(url: String?, description: CharSequence?, code: Int) {
        // The first branch gives false, so the error is logged only as a warning and the user sees
        // a failure message. Every other code gives true and falls back to server rendering.
        val terminalError = when (code) {
            ERROR_TIMEOUT, ERROR_CONNECT, ERROR_HOST_LOOKUP -> {
                warn(Exception("Client rendering WebView Connection Error: $code -- $description : $url"))
                false
            }
            else -> {
                // Names the page at the current position in pageIndices so the log ties the error
                // to a page ID.
                error(Exception("Client rendering WebView Error for page ID ${project.pages[pageIndices[pageIndex.element]].pageId}: $code -- $description : $url"))
                true
            }
        }

        // Unrecoverable errors fall back to server rendering, connection errors fail the download
        service.scope.launch(appDispatcher()) {
            // Only the first error acts, and only if the request has not been canceled. The flag
            // is set, and the WebView destroyed, under the same mutex the image callbacks use.
            if (RenderOnClientPageLoad.notifyWebViewError(mutex, webViewError, webView) && !service.wasCancelled(requestId)) {
                if (terminalError)
                    service.fallbackToServerRender(intent)
                else
                    service.showFailure(intent, requestId, getStringWithArgs(R.string.failed_to_download_s, project.title))
            }
        }
    }

    /**
     * This older overload is deprecated from API 23 but is still called on devices below it.
     */
    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ) {
        reportWebViewError(failingUrl, description, errorCode)
    }

    /**
     * From API 23, a null error becomes ERROR_UNKNOWN. That code falls outside the connection
     * group, so it is terminal and falls back to server rendering.
     */
    @TargetApi(Build.VERSION_CODES.M)
    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        reportWebViewError(request?.url?.toString(), error?.description, error?.errorCode ?: ERROR_UNKNOWN)
    }
}
