/*
 * Pings a replacement URL for one image reference in a page's SVG, tries an "/original/" variant
 * after a 403, and rewrites the SVG text held in shared state under svgMutex. It then removes the
 * URL from the page's pending map under the service-wide renderMutex. If that map is not yet empty
 * or no SVG text is loaded, it decrements the waiting counter and hands control back to
 * continueRenderingOnClient. Otherwise it writes the SVG to svgFile, decrements the counter and
 * resumes rendering, reporting a failed download on the main dispatcher if that step throws.
 */
package com.dorderio.app.network

import android.content.Intent
import android.util.LongSparseArray
import com.dorderio.app.model.Project
import com.dorderio.app.model.SvgData
import com.dorderio.app.utilities.pingForExistingLinkDefaults
import com.dorderio.app.utilities.withUrlSegment
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.readText
import com.dorderio.core.util.useSuspending
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

internal class ReplacementUrlRenderer(
    private val preferredReplacementUrl: String,
    private val url: String,
    private val svgMutex: Mutex,
    private val service: DownloadProjectService,
    private val id: Long,
    private val svg: Ref.ObjectRef<String?>,
    private val svgFile: File,
    private val urlReplacement: MutableMap<String, String>,
    private val imageUrlReplacement: LongSparseArray<MutableMap<String, String>>,
    private val waitingUrlReplacements: Ref.IntRef,
    private val requestId: String,
    private val loadedSvgs: Ref.BooleanRef,
    private val svgDataForPage: Map<Long, SvgData>,
    private val pages: IntArray,
    private val fontSources: Ref.IntRef,
    private val waitingFonts: Ref.IntRef,
    private val imageUrlsToReplace: Ref.IntRef,
    private val inProgressSnackbarWasShown: Ref.BooleanRef,
    private val progressUpdated: BooleanArray,
    private val project: Project,
    private val intent: Intent
) {
    suspend operator fun invoke() {
        // Only the second element of the ping result is used, and it is compared below against
        // HTTP status codes.
        var statusCode: Int? = pingForExistingLinkDefaults(
            preferredReplacementUrl,
            1,
            "Client rendering replacement URL ping"
        ).second

        // On 403, fall back to the original variant of the URL if that one responds
        val replacementUrl = if (statusCode == 403) {
            val fallbackReplacementUrl = preferredReplacementUrl.withUrlSegment("/original/")
            statusCode = pingForExistingLinkDefaults(
                fallbackReplacementUrl,
                1,
                "Client rendering replacement URL fallback ping"
            ).second
            // If the fallback also fails, the preferred URL is kept, but statusCode now holds the
            // fallback's code, and that code decides the rewrite below.
            if (statusCode != 200) preferredReplacementUrl else fallbackReplacementUrl
        } else preferredReplacementUrl

        if (statusCode == 200 || url.startsWith("http://")) {
            svgMutex.withLock {
                try {
                    // The text is read from the file only once and kept in the shared holder, so
                    // later calls for the same page edit the same string.
                    if (svg.element == null)
                        svg.element = FileInputStream(svgFile).readText()

                    svg.element = svg.element!!.replace(
                        url,
                        if (statusCode != 200)
                            url.replace("http://", "https://")
                        else
                            replacementUrl
                    )
                } catch (t: Throwable) {
                    // Cancellation is rethrown so it still propagates; other errors are logged and
                    // the text is left as it was.
                    if (t is CancellationException) throw t
                    logThrowable(6, t)
                }
            }
        }

        // The result is true only when this call empties the page's map and SVG text exists; every
        // other call decrements the waiting count here.
        val cyclesFinished = DownloadProjectService.renderMutex.withLock {
            urlReplacement -= url
            if (urlReplacement.isEmpty())
                imageUrlReplacement.remove(id)
            (urlReplacement.isEmpty() && svg.element != null).also {
                if (!it) --waitingUrlReplacements.element
            }
        }

        val error = "replacement URL ping for page ID $id - $url -> $replacementUrl"

        if (!cyclesFinished) {
            service.continueRenderingOnClient(
                requestId,
                loadedSvgs,
                svgDataForPage,
                pages,
                fontSources,
                waitingFonts,
                imageUrlsToReplace,
                waitingUrlReplacements,
                inProgressSnackbarWasShown,
                progressUpdated,
                project,
                0f,
                error
            )
            // This early return means only the call that completes the page writes the file.
            return
        }

        try {
            // The write replaces the file's contents, and the counter is decremented only after
            // the write succeeds.
            FileOutputStream(svgFile).useSuspending { fos ->
                fos.write(svg.element!!.toByteArray())
            }

            DownloadProjectService.renderMutex.withLock {
                --waitingUrlReplacements.element
            }

            service.continueRenderingOnClient(
                requestId,
                loadedSvgs,
                svgDataForPage,
                pages,
                fontSources,
                waitingFonts,
                imageUrlsToReplace,
                waitingUrlReplacements,
                inProgressSnackbarWasShown,
                progressUpdated,
                project,
                0f,
                error
            )
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            logThrowable(6, t)

            withContext(mainDispatcher) {
                service.notifyDownloadFailed(intent, requestId)
            }
        }
    }
}
