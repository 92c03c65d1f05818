/*
 * Handles one image-load result during client-side rendering. For a failed load, it calls
 * RenderOnClientPageLoad.notifyWebViewError. It shows a failure notice only when that call returns
 * true and the request id does not match the service's active notification. For every result, it
 * decrements the shared pending-image counter while holding webViewMutex. A successful load then
 * calls checkState.checkWebViewRendered.
 */
package com.dorderio.app.network

import android.content.Intent
import android.webkit.WebView
import com.dorderio.app.model.Project
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.info
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ImageLoadedCompletion(
    private val success: Boolean,
    private val service: DownloadProjectService,
    private val requestId: String,
    private val intent: Intent,
    private val project: Project,
    private val webViewMutex: Mutex,
    private val checkState: RenderOnClientWebViewCallback,
    private val webViewError: Ref.BooleanRef,
    private val webView: Ref.ObjectRef<WebView?>,
    private val waitingForImagesToLoadViaJs: Ref.IntRef,
) {
    suspend operator fun invoke() {
        if (!success) {
            // Both conditions must hold. The notification check is skipped when notifyWebViewError
            // returns false.
            if (
                RenderOnClientPageLoad.notifyWebViewError(webViewMutex, webViewError, webView)
                    && !service.matchesActiveNotification(requestId)
            ) {
                service.showFailure(
                    intent,
                    requestId,
                    getStringWithArgs(
                        R.string.failed_to_download_s,
                        project.title
                    )
                )
            }
        }

        // Count down the images still loading while holding the lock
        webViewMutex.withLock { --waitingForImagesToLoadViaJs.element }.let { countLeft ->
            info("Client rendering onImageLoaded(success: $success), $countLeft left")
        }

        // This runs only on success, and only after the counter above has been decremented.
        if (success)
            checkState.checkWebViewRendered()
    }
}
