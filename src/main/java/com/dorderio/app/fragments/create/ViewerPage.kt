/*
 * Displays one page of a project. PDF projects are rendered into pdfView, and other projects load
 * images into a zoomable PhotoView. For an image page, a 344 thumbnail loads first, then a larger
 * size (877 or 1754) that uses the current drawable as its placeholder. If a load fails,
 * project.pingPage is launched, and a cmdOnTheFlyJpegIsNowThere event for this page later triggers
 * loadPage again. The flags isLoading, thumbLoaded, loadFailed and the thumbUrl field are shared
 * by loadPage, loadInto and their callbacks.
 */
package com.dorderio.app.fragments.create

import android.os.Bundle
import android.view.View
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.ProjectPage
import com.dorderio.app.model.Size
import com.dorderio.app.network.onFallbackImageUsed as showImage
import com.dorderio.app.utilities.fitDimensions
import com.dorderio.app.utilities.fitSize
import com.dorderio.app.utilities.fitToBounds
import com.dorderio.app.utilities.isPdfSupported
import com.dorderio.app.utilities.launchSafely as launchFor
import com.dorderio.app.utilities.projectFromArguments
import com.dorderio.app.utilities.renderPdf
import com.dorderio.businesscards.R
import com.dorderio.core.base.animateFadeIn
import com.dorderio.core.base.getDisplayMetrics2
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.applyTransformation
import com.dorderio.core.util.fragmentLazyView
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.intoView
import com.dorderio.core.util.loadImage
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.placeholder
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.resizeToScreen as targetSize
import com.github.chrisbanes.photoview.PhotoView
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator
import java.util.concurrent.CancellationException

class ViewerPage : ScreenFragment() {
    override val screen = Screen.VIEWER_PAGE
    /**
     * Reads project, so the layout must not be requested before onCreate assigns it.
     */
    override val layoutRes: Int
        get() = if (project.isPdfDocument && !isPdfSupported()) R.layout.fragment_viewer_page_pdf else R.layout.fragment_viewer_page

    private lateinit var project: Project
    private var isLoading = false
    private var thumbLoaded = false
    private var loadFailed = false
    private var url: String? = null
    private var thumbUrl: String? = null
    private val photoView by fragmentLazyView<PhotoView>(R.id.photoView)
    private val pdfView by fragmentLazyView<View>(R.id.pdfView)
    private val statusView by fragmentLazyView<View>(R.id.tvStatus)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The lateinit field is set here, before any view callback reads it; without arguments a
        // default Project is used.
        project = (arguments?.projectFromArguments ?: Project())
    }

    /**
     * The load flags are reset for each new view because the fragment instance can outlive its
     * previous view.
     */
    override fun onViewCreated2(savedInstanceState: Bundle?) {
        isLoading = false
        thumbLoaded = false
        loadFailed = false
        thumbUrl = null

        if (!project.isPdfDocument) {
            photoView?.run {
                setScaleLevels(MIN_ZOOM, MID_ZOOM, MAX_ZOOM)
                setOnClickListener { onPhotoClick(it) }
            }
        }

        if (project.storageKey.isNotEmpty())
            loadPage()
    }

    override fun onUserVisibilityChanged(isVisibleToUser: Boolean) {
        // Reloads an image page when it becomes visible and nothing is loading, unless both
        // thumbLoaded and loadFailed are already true.
        if (isVisibleToUser && !project.isPdfDocument && !project.isPositionPrintable(page) && !isLoading && (!thumbLoaded || !loadFailed))
            loadPage()
    }

    /**
     * Returns null on success and returns any caught Throwable after logging it.
     * CancellationException is rethrown so coroutine cancellation still propagates.
     */
    private fun loadPage(pingFailed: Boolean = false) = try {
        if (project.isPdfDocument) {
            pdfView?.renderPdf(project, page)
        } else if (project.isPositionPrintable(page)) {
            statusView?.visibility = View.GONE
            loadImage(null).into(photoView)
        } else {
            isLoading = true
            statusView?.visibility = View.GONE
            val projectPage = project.pages[page]

            // The bound is twice the display size; for example, a 1080x1920 display gives a
            // 2160x3840 limit for the page's own dimensions.
            val size = fitToBounds(
                Size(projectPage.width, projectPage.height),
                Size(getDisplayMetrics2().widthPixels * 2f, getDisplayMetrics2().heightPixels * 2f)
            )
            // Shared configuration that is applied to both the thumbnail request and the larger
            // request, so both get the same caching, print product and sizing rules.
            val requestConfig = { it: RequestCreator ->
                if (project.isCreatedWithoutOpening) {
                    it.networkPolicy(NetworkPolicy.NO_STORE)
                        .memoryPolicy(MemoryPolicy.NO_STORE)
                }

                project.printProduct?.applyTo(it, page)

                if (size.widthValue > 0f && size.heightValue > 0f) {
                    it.resizeTo(size.widthValue, size.heightValue).centerInside()

                    if (pingFailed) {
                        it.applyTransformation(fitSize(requireContext(), size))
                    }
                } else {
                    val viewSize = it.targetSize()

                    if (pingFailed) {
                        val imageSize = fitDimensions(projectPage.width, projectPage.height, viewSize.x, viewSize.y)
                        it.applyTransformation(fitSize(requireContext(), imageSize))
                    }
                }
            }

            // For example, a screen width of 720 selects "/877/", and a width of 1024 or more
            // selects "/1754/".
            val maxSize = if (screenSize.x < 1024) 877 else 1754
            // Once a thumbnail has loaded, the step goes straight to the larger image, switching
            // to the thumbnail URL variant when a fallback URL was recorded.
            if (thumbLoaded) {
                loadInto(projectPage, "/$maxSize/", requestConfig, pingFailed, thumbUrl != null)
            } else {
                // A small thumbnail is shown first, the desired size is loaded after it
                val url = projectPage.getSizedThumbnailUrl("/344/", project)
                val fallbackUrl = projectPage.getSizedThumbnailUrl("/344/", fallback = true)
                this.url = url
                // Null when the fallback URL equals the primary one, so thumbUrl stays null after
                // a failure in that case.
                val urlToShowMeanwhile = fallbackUrl.takeIf { it != url }
                val creator = loadImage(url)
                requestConfig(creator)
                photoView?.let { imageView ->
                    creator.intoView(imageView, this) { success ->
                        if (success)
                            thumbLoaded = true
                        else
                            thumbUrl = urlToShowMeanwhile

                        // A failure while hidden ends loading and launches a ping, unless a ping
                        // already failed. While visible, the larger image loads, using the
                        // thumbnail URL variant after a failure. A success while hidden just ends
                        // loading.
                        if (!success && !isUserVisible) {
                            isLoading = false
                            if (!pingFailed) launchFor {
                                project.pingPage(activity ?: return@launchFor, page + 1, projectPage, "/$maxSize/")
                            }
                        } else if (isUserVisible) {
                            loadInto(projectPage, "/$maxSize/", requestConfig, pingFailed, !success)
                        } else {
                            isLoading = false
                        }
                    }
                }
            }
        }

        null
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        logThrowable(6, t)
        t
    }

    private fun loadInto(
        projectPage: ProjectPage,
        maxSize: String,
        requestConfig: (RequestCreator) -> Unit,
        pingFailed: Boolean,
        useThumbUrl: Boolean
    ) {
        val creator = loadImage(projectPage.getSizedThumbnailUrl(maxSize, project, useThumbUrl))
        requestConfig(creator)
        // The drawable already shown, normally the thumbnail, stays visible until the larger image
        // arrives.
        photoView?.drawable?.let { creator.placeholder(it, false) }
        val imageView = photoView ?: return
        creator.intoView(imageView, this) {
            isLoading = false
            if (it)
                loadFailed = true

            // On success, a recorded thumbUrl goes to showImage. On failure with a live view and
            // no earlier failed ping, the status fades in (except for the auto_create action) and
            // the page is pinged using the 1-based number page + 1.
            if (it)
                thumbUrl?.let { showImage(activity, it, it) }
            else if (!pingFailed && hasActiveView()) launchFor {
                if (arguments?.getString("argAction") != "auto_create")
                    statusView?.animateFadeIn()

                project.pingPage(activity ?: return@launchFor, page + 1, projectPage, maxSize)
            }
        }
    }

    private fun onPhotoClick(view: View) {
        // Posts the page index so that a listener for this event can react to the tap.
        Event("cmdClickedViewerPage", page).postDelayed()
    }

    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdOnTheFlyJpegIsNowThere" -> {
                // Both the storage key and the page id must match, so only the page that was
                // waited for reloads; a flag of false reloads it with pingFailed set.
                if (event.text == project.storageKey && event.number.toLong() == project.pages.getOrNull(page)?.pageId) {
                    loadFailed = false
                    loadPage(event.flag == false)
                }
            }
        }
    }

    companion object {
        /**
         * Scale levels handed to PhotoView in onViewCreated2: minimum, medium and maximum zoom.
         */
        const val MIN_ZOOM = 1f
        const val MID_ZOOM = 2f
        const val MAX_ZOOM = 5f
    }
}
