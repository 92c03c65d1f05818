/*
 * Shows every page of a project as a strip of thumbnails and keeps one page selected. Selecting a
 * page stores pageIndex, scrolls to it, redraws, and posts a cmdPageSelected bus event tagged with
 * this fragment's hashCode, so other listeners follow and this fragment ignores its own echo. Each
 * holder sizes its image from fitSize, then loads either a rendered PDF page or a thumbnail URL.
 * If the URL fails, it tries a cache-skipping URL and, after that, pings the page. Bus events
 * replace the project, reload single items and record pages whose on-the-fly JPEG is not final
 * yet.
 */
package com.dorderio.app.fragments.create

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.updatePaddingRelative
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Project
import com.dorderio.app.model.ProjectPage
import com.dorderio.app.model.Size
import com.dorderio.app.network.onFallbackImageUsed
import com.dorderio.app.utilities.RenderSize
import com.dorderio.app.utilities.canOpenPdfs
import com.dorderio.app.utilities.fitSize
import com.dorderio.app.utilities.loadPdfPage
import com.dorderio.app.utilities.onPageChosen
import com.dorderio.app.utilities.placeholderDrawable
import com.dorderio.app.utilities.projectFromArgs
import com.dorderio.app.utilities.test.viewer
import com.dorderio.businesscards.R
import com.dorderio.core.base.Pager
import com.dorderio.core.base.recycler.SelectionHighlight
import com.dorderio.core.base.recycler.loadImage
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.info
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.resizeToFit
import com.dorderio.core.util.withPlaceholder
import com.dorderio.core.base.darkBackgroundColor
import com.dorderio.core.base.dimenToPixels
import com.dorderio.core.base.setInsetsListener
import com.dorderio.core.base.systemWindowInsetStart
import kotlin.LazyThreadSafetyMode
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class ViewerOverview : RecyclerScreenFragment<ProjectPage>() {
    override val screen = Screen.VIEWER_OVERVIEW

    override fun getLayoutResId(viewType: Int) = R.layout.item_page_viewer

    override fun createViewHolder(v: View, viewType: Int) = PageViewHolder(v)

    override fun onItemClick(v: View, position: Int) = selectPage(position)

    /**
     * A long press selects the page like a tap and also tells the hosting activity, when it is a
     * Pager, that a page was chosen.
     */
    override fun onItemLongClick(v: View, position: Int) {
        selectPage(position)

        (activity as? Pager)?.onPageChosen()
    }

    override val isFullScreen get() = true

    override val layoutRes: Int get() = R.layout.fragment_viewer_overview

    override val isPro: Boolean get() = false

    override val isTopLevelScreen: Boolean get() = true

    override val emptyMessageRes: Int get() = 0

    // Pages whose on-the-fly JPEG was reported as not final yet
    private val pendingJpegPageIds = Collections.newSetFromMap(ConcurrentHashMap<Long, Boolean>())

    /**
     * Binds one page thumbnail, using the fragment's project and pendingJpegPageIds through the
     * inner-class reference.
     */
    inner class PageViewHolder(v: View) : BaseItemHolder(v) {
        private val marginParams = v.layoutParams as ViewGroup.MarginLayoutParams

        private val imageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.ivPage) }

        override fun bind(position: Int, item: ProjectPage) = whenLaidOut(position) {
            // Margins count only along one axis: in landscape the left and right margins are
            // subtracted from the fitted width, in portrait the top and bottom margins from the
            // height.
            val horizontalMargins = if (isLandscape()) marginParams.leftMargin + marginParams.rightMargin else 0
            val verticalMargins = if (isLandscape()) 0 else marginParams.topMargin + marginParams.bottomMargin

            val size = this@ViewerOverview.fitSize(Size(item.width, item.height), horizontalMargins = horizontalMargins, verticalMargins = verticalMargins).also {
                // A positive fitted size is truncated to whole pixels, for example 212.7f becomes
                // 212. A non-positive size falls back to filling or wrapping, depending on
                // orientation.
                imageView.layoutParams.width = when {
                    it.widthValue > 0f -> it.widthValue.toInt()
                    isLandscape() -> ViewGroup.LayoutParams.MATCH_PARENT
                    else -> ViewGroup.LayoutParams.WRAP_CONTENT
                }
                imageView.layoutParams.height = when {
                    it.heightValue > 0f -> it.heightValue.toInt()
                    isLandscape() -> ViewGroup.LayoutParams.WRAP_CONTENT
                    else -> ViewGroup.LayoutParams.MATCH_PARENT
                }
                imageView.requestLayout()
            }

            // Shared by the PDF and URL paths. It skips storing in the disk and memory caches when
            // the project was created without opening. It resizes exactly with a sized placeholder
            // only when both fitted dimensions are positive, and otherwise lets resizeToFit pick
            // the size.
            val loadPageImage: (com.dorderio.core.base.recycler.Recycler<*>, com.squareup.picasso.RequestCreator, Boolean) -> Unit = { recycler, creator, pending ->
                if (project.isCreatedWithoutOpening)
                    creator.networkPolicy(com.squareup.picasso.NetworkPolicy.NO_STORE).memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_STORE)
                project.printProduct?.applyTo(creator, preview = true)
                if (size.widthValue > 0f && size.heightValue > 0f)
                    creator.resizeTo(size.widthValue, size.heightValue).centerInside().withPlaceholder(recycler.hostActivity?.placeholderDrawable(size, recycler.hostActivity.darkBackgroundColor), pending)
                else
                    creator.resizeToFit(recycler, margins = horizontalMargins, verticalMargins = verticalMargins)
            }

            // PDF pages are rendered at small size in the fragment's lifecycle scope. isStillBound
            // lets the loader drop a result once this holder has been reused for another position.
            if (project.isPdf) {
                (recycler as? ViewerOverview)?.run {
                    val activity = hostActivity ?: return@run

                    activity.loadPdfPage(project, position, imageView, renderSize = RenderSize.SMALL, scope = this@ViewerOverview.lifecycleScope, isStillBound = { isAtPosition(position, this@PageViewHolder) }, modification = { creator, pending ->
                        onImageLoaded(this@PageViewHolder, loadPageImage, creator, pending)
                    })
                }
            } else {
                // Thumbnails are requested at the "/344/" size, the same key used by cancelPing
                // and pingPage.
                val imageUrl = item.thumbnailUrl("/344/", project)
                // Reads the pending flag when the request is built, so a page marked by
                // cmdOnTheFlyJpegIsNowThere gets the pending placeholder on its next load.
                val load = { recycler: com.dorderio.core.base.recycler.Recycler<*>, creator: com.squareup.picasso.RequestCreator ->
                    val pending = (recycler as ViewerOverview).pendingJpegPageIds.contains(item.pageId)
                    loadPageImage(this@ViewerOverview, creator, pending)
                }
                this@PageViewHolder.loadImage(imageUrl, imageView, target = this@PageViewHolder, modification = load) { success ->
                    onPrimaryImageFailed(item, position, load, imageUrl, this, success)
                }
            }
        }

        // Page numbers passed to the ping calls are 1-based, so position 0 cancels the ping for
        // page 1.
        override fun onItemBound(position: Int, item: ProjectPage) {
            project.cancelPing(position + 1, item, "/344/")
        }

        private fun onPrimaryImageFailed(
            item: ProjectPage,
            position: Int,
            load: (
                recycler: com.dorderio.core.base.recycler.Recycler<*>,
                creator: com.squareup.picasso.RequestCreator
            ) -> Unit,
            imageUrl: String,
            holder: PageViewHolder,
            success: Boolean
        ) {
            // The fallback URL is null after a success, or when the cache-skipping URL equals the
            // primary URL.
            val fallbackUrl = if (success) null else item.thumbnailUrl("/344/", skipCache = true).takeIf { it != imageUrl }

            // The retry runs only while the holder still shows the same position. A holder
            // scrolled to another page keeps its new binding.
            if (!success && holder.currentPosition == position) {
                holder.loadImage(fallbackUrl, holder.imageView, target = holder, modification = load) { loaded ->
                    fallbackLoad(fallbackUrl, imageUrl, item, position, this, loaded)
                }
            }
        }
    }

    override fun getItemsOrNull() = project.pages

    override fun getItemViewType(position: Int): Int {
        // Printable positions get view type -3 and all other positions get 0.
        return if (project.isPositionPrintable(position))
            -3
        else
            0
    }

    /**
     * The count covers every page; the selected page is among them and spans the full width
     * through isFullSpan.
     */
    override val itemCountWithoutFooter get() = toAdapterPosition(items.size)

    override val isHeaderShown: Boolean get() = false

    /**
     * Only the selected page spans the full width.
     */
    override fun isFullSpan(position: Int) = position == pageIndex

    var pageIndex = 0

    fun selectPage(toPage: Int = pageIndex) {
        // Indexes that are the same as the current one or outside the items are ignored, so no
        // event is posted.
        if (toPage != pageIndex && toPage in items.indices) {
            info("Viewer onPageSelect: $toPage")

            pageIndex = toPage
            scrollToPosition(toPage)
            refreshAdapter()

            // data carries this fragment's hashCode so onEventMainThread can skip the event it
            // posted itself.
            BusEvent("cmdPageSelected", count = toPage, data = hashCode()).postDelayed()
        }
    }

    lateinit var project: Project

    override fun setItems(items: Collection<ProjectPage>?) {
        super.setItems(items)

        lifecycleScope.launchSafely { selectPage() }
    }

    override fun notifyLayoutDone() {
        // Nothing to do
    }

    override fun clearCache() {
        updateLayoutManager()

        // In portrait the strip scrolls horizontally. In landscape the orientation set by
        // updateLayoutManager is kept.
        if (!isLandscape())
            (layoutManager as LinearLayoutManager).orientation = LinearLayoutManager.HORIZONTAL
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val arguments = ensureArguments()

        // A missing project in the arguments yields an empty Project. A saved index wins over the
        // argument index, so the selection survives recreation.
        project = arguments.projectFromArgs() ?: Project()
        pageIndex =
            if (savedInstanceState?.containsKey("index") == true)
                savedInstanceState.getInt("index")
            else
                arguments.getInt("index")
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        // When the PDF handle is missing or closed, an opened PDF is requested. toPage carries
        // this fragment's hashCode so the cmdGotOpenedPdf reply can be matched to it.
        if (project.isPdf && canOpenPdfs()) {
            val pdf = project.downloadHandle

            if (pdf == null || pdf.isClosed())
                BusEvent("cmdRequestOpenedPdf", toPage = hashCode(), projectCreated = project).postDelayed()
        }

        super.onViewCreated2(savedInstanceState)

        viewer.pageList.set(recyclerView)
        // Pending marks from a previous view are dropped when the view is created.
        pendingJpegPageIds.clear()

        // The strip's fixed size is widened by the start inset in landscape, for example 120 px
        // plus a 24 px inset gives 144 px. The same inset becomes start padding so the first item
        // clears the system bar.
        recyclerView.setInsetsListener { insets ->
            layoutParams.width =
                if (isLandscape())
                    dimenToPixels(R.dimen.viewer_overview_size) + systemWindowInsetStart(insets)
                else
                    ViewGroup.LayoutParams.MATCH_PARENT

            layoutParams.height =
                if (!isLandscape())
                    dimenToPixels(R.dimen.viewer_overview_size)
                else
                    ViewGroup.LayoutParams.MATCH_PARENT

            updatePaddingRelative(start = systemWindowInsetStart(insets))
        }

        recyclerView.addItemDecoration(
            SelectionHighlight(
                this
            )
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved under the same "index" key that onCreate reads back.
        outState.putInt("index", pageIndex)
    }

    /**
     * Handles bus events on the main thread. Project events apply only when the event's project
     * equals the current one.
     */
    fun onEventMainThread(event: BusEvent) {
        when (event.id) {
            "cmdPageSelected" -> {
                // Pages selected elsewhere are followed, but this fragment's own event is skipped.
                if (event.data != hashCode())
                    selectPage(event.toPage)
            }
            "cmdGotOpenedPdf" -> {
                if (event.projectCreated == project && event.toPage == hashCode())
                    // Takes the opened-PDF project only when the reply is addressed to this
                    // fragment's hashCode.
                    project = event.projectCreated!!
            }
            "cmdUpdateProjectPage" -> {
                val project = event.projectCreated

                if (project == this.project) {
                    this.project = project!!
                    // Only the page at event.toPage is redrawn, not the whole list.
                    notifyItemChanged(event.toPage)
                }
            }
            "cmdOnTheFlyJpegIsNowThere" -> {
                // The event names the document by text and the page id by number. A false flag
                // means the JPEG is not final, so the page is marked pending before it is
                // reloaded.
                if (event.text == project.documentId) {
                    items.firstOrNull { event.number.toLong() == it.pageId }?.let { item ->
                        if (event.flag == false)
                            pendingJpegPageIds.add(item.pageId)

                        updateItem(item)
                    }
                }
            }
            "cmdUpdateProject" -> {
                val project = event.projectCreated

                if (project == this.project) {
                    this.project = project!!

                    // Stores the updated project as JSON under argProject in the arguments bundle.
                    arguments?.putString("argProject", project.toJson())

                    // A data value of true updates the project without refreshing the list.
                    if (event.data != true)
                        refresh()
                }
            }
            else -> {}
        }
    }

    companion object {
        /**
         * True only while the holder is still bound to the position the load started for.
         */
        private fun isAtPosition(position: Int, holder: PageViewHolder) = position == holder.currentPosition

        /**
         * Applies the shared request setup only while the holder belongs to a ViewerOverview whose
         * view is active, so late PDF results after the view is gone are dropped.
         */
        private fun onImageLoaded(
            holder: PageViewHolder,
            loadPageImage: (
                recycler: com.dorderio.core.base.recycler.Recycler<*>,
                creator: com.squareup.picasso.RequestCreator,
                pending: Boolean
            ) -> Unit,
            creator: com.squareup.picasso.RequestCreator,
            pending: Boolean
        ) {
            (holder.recycler as? ViewerOverview)?.takeIf { it.hasActiveView }?.let {
                loadPageImage(it, creator, pending)
            }
        }

        /**
         * Runs after the fallback load finishes.
         */
        private fun fallbackLoad(
            fallbackUrl: String?,
            imageUrl: String,
            item: ProjectPage,
            position: Int,
            holder: PageViewHolder,
            success: Boolean
        ) {
            (holder.recycler as? ViewerOverview)?.run {
                // A loaded fallback is reported with both URLs. Otherwise the page is pinged with
                // its 1-based number, unless it is marked pending or the holder has moved to
                // another position.
                if (success && fallbackUrl != null) {
                    onFallbackImageUsed(hostActivity, imageUrl, fallbackUrl)
                } else if (item.pageId !in pendingJpegPageIds && holder.currentPosition == position) {
                    project.pingPage(
                        hostActivity ?: return@run,
                        position + 1,
                        item,
                        "/344/"
                    )
                }
            }
        }
    }
}
