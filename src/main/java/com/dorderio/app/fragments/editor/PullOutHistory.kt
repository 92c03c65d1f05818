/*
 * Lists the saved versions of one page of a project in a staggered grid and lets the user apply
 * one. onCreate reads the project and a 1-based page number from the arguments. refreshFromNetwork
 * first completes an incomplete project, caching it and calling itself again. It then checks the
 * page number and fetches version previews with a GET request built from the project's remote id
 * and the page's id. Tapping a preview posts an apply-version event and closes the screen, and the
 * view holder builds each preview's image URL and sizes the request to the page.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Project
import com.dorderio.app.model.VersionPreview
import com.dorderio.app.model.cacheProject
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.Constants
import com.dorderio.app.utilities.fitToPage
import com.dorderio.app.utilities.getProject
import com.dorderio.app.utilities.shouldSkipCredentials
import com.dorderio.app.utilities.showError
import com.dorderio.app.utilities.test.versionHistory
import com.dorderio.businesscards.R
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.dpToPxF
import com.dorderio.core.base.recycler.loadImage
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.args
import com.dorderio.core.util.fixForNotCapitalization
import com.dorderio.core.util.logException
import com.dorderio.core.util.textValue
import com.dorderio.core.util.toast
import kotlin.LazyThreadSafetyMode

class PullOutHistory : LockableRecyclerScreenFragment<VersionPreview>() {

    lateinit var project: Project

    /**
     * The page number is 1-based: refreshFromNetwork and bind both index pages with currentPage -
     * 1, so page 1 maps to pages[0].
     */
    var currentPage = 1

    private val title: TextView? by FragmentLazyView<TextView>(this, R.id.tvTitle, true)

    override val isStaggeredGrid get() = true

    override val screen = Screen.PULL_OUT_HISTORY

    /**
     * Reports pro while the list has no items yet or the project is still incomplete.
     */
    override val isPro: Boolean get() = items.isEmpty() || project.isIncomplete()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Uses a default Project when the arguments carry none.
        project = arguments?.getProject() ?: Project()
        currentPage = args().getInt("argEditorCurrentPage", 1)
    }

    /**
     * Picks columns by device class and orientation: a phone shows 1 column in portrait and 2 in
     * landscape, a large tablet 3 or 4.
     */
    override val spanCount: Int get() = if (isLargeTablet) {
        if (isLandscape()) 4 else 3
    } else {
        if (isTablet) {
            if (isLandscape()) 3 else 2
        } else {
            if (isLandscape()) 2 else 1
        }
    }

    override fun isPaginationEnabled() = false
    override val layoutRes get() = R.layout.fragment_pull_out_history
    override val liftView get() = title
    override val emptyMessageRes get() = R.string.previous_versions_of_your_design_will_appear_here

    override fun onEventMainThread(event: BusEvent) {
        super.onEventMainThread(event)
        if (event.command == "cmdNotifyProUnlocked") {
            reload()
        }
    }

    override fun refreshFromNetwork() {
        // The fetch below needs page ids, so an incomplete project is loaded fully and cached
        // first, and then the method runs again on the loaded copy; if loading fails, the error is
        // shown and the screen closes.
        if (project.isIncomplete()) {
            activity?.let { context ->
                project.loadFully(context) { loaded ->
                    if (loaded != null) {
                        project = loaded
                        activity.cacheProject(loaded, notify = true)
                        refreshFromNetwork()
                    } else {
                        showError()
                        goBack2()
                    }
                }
            }
        } else {
            // For example, currentPage 3 on a two-page project shows a toast, logs the mismatch
            // and closes after 100 ms, with no request sent.
            if (currentPage > project.pages.size) {
                toast(R.string.terrible_failure)

                logException(Exception("Invalid current page for design history: $currentPage > ${project.pages.size}"))

                // The requested page does not exist, so close the pull-out
                runDelayed(100L) {
                    goBack2()
                }
            } else {
                val path = String.format(
                    "business/projects/%1\$s/pages/%2\$s/versions",
                    project.remoteId(),
                    project.pages[currentPage - 1].id()
                )

                FirestarterK<List<VersionPreview>>(
                    lifecycleScope,
                    endpoint = path,
                    env = AppConfig.environment(),
                    method = MethodType.GET,
                    doNotAppendCredentials = shouldSkipCredentials()
                ) { result ->
                    val versions = result.result
                    // A null body with status 204 (No Content) counts as an empty list; a null
                    // body with any other status is an error.
                    if (versions == null && result.status != 204) {
                        showError()
                    } else {
                        setItems(versions ?: emptyList())
                    }

                    // Runs in both branches, so the refresh state ends whether the request
                    // succeeded or failed.
                    finishRefresh()
                }
            }
        }
    }

    override fun onItemClick(v: View, position: Int) {
        Analytics.track("Apply version")

        // The tapped VersionPreview is the event's payload.
        BusEvent("cmdApplyVersion", items[position]).postDelayed()

        goBack2()
    }

    override fun getLayoutResId(viewType: Int) = R.layout.item_version

    override fun createViewHolder(v: View, viewType: Int) = ViewHolder(v)

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        versionHistory.versionList.set(recyclerView)
        // These 4 dp on each side are subtracted again when bind computes the preview width.
        val padding = dpToPx(4)
        recyclerView.setPadding(padding, padding, padding, padding)
        title?.text = title?.textValue()?.fixForNotCapitalization()
    }

    inner class ViewHolder(v: View) : BaseItemHolder(v) {
        private val cover: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.ivCover) }
        val age: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvAge) }

        override fun bind(position: Int, item: VersionPreview) {
            // The image is loaded only when position equals dataPosition, and the block runs with
            // the fragment as receiver.
            if (position == dataPosition) with(this@PullOutHistory) {
                // getValue throws if formatKey has no entry in urlFormats.
                val urlFormat = Constants.urlFormats.getValue(project.formatKey())
                // A package name that does not start with "com." is replaced by the default app
                // package.
                val packageName = project.appPackage().takeIf { it.startsWith("com.") } ?: AppConfig.defaultAppPackage()
                // Base URL up to its last slash, followed by the version's image path
                loadImage(
                    String.format(urlFormat, packageName).replaceAfterLast('/', "") + item.previewUrl.replace(" ", "%20"),
                    cover,
                    modification = { request ->
                        val spacing = dpToPxF(8f)
                        // Preview width is two fifths of the list's content width
                        val width = (recyclerView.width - recyclerView.paddingLeft - recyclerView.paddingRight - spacing) * 2 / 5 + spacing
                        val history = this@PullOutHistory
                        request.fitToPage(history.project.pages[history.currentPage - 1], this, width = width.toInt())
                    }
                )
            }
            // The age label is set outside the position check, so it is written even when the image
            // block is skipped.
            age.text = item.timeAgo
        }
    }
}
