/*
 * Shows each scheduled post of a project next to the project's current page design, so the user
 * can choose which posts should take the new design. The choices live in useNewVersion, one flag
 * per post at the same index as scheduledPosts, and are saved across activity recreation. Pressing
 * submit with some posts chosen sends all their ids to schedulepost/editpost with image
 * regeneration, clears both cached images, broadcasts a command and finishes with RESULT_OK. After
 * layout the project is refreshed and the list is reloaded. Bus events mark pages whose image has
 * arrived, and those rows are redrawn with the image cache bypassed.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.runtime.internal.StabilityInferred
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Project
import com.dorderio.app.model.ScheduledPost
import com.dorderio.app.model.updateProjectInCaches
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.copyCachedImage
import com.dorderio.app.sendCommand
import com.dorderio.app.utilities.fitPage
import com.dorderio.app.utilities.projectFromJson
import com.dorderio.app.utilities.showError
import com.dorderio.app.utilities.skipApprovalExtras
import com.dorderio.app.utilities.skipCredentials
import com.dorderio.app.utilities.test.updateScheduledPosts
import com.dorderio.app.utilities.toJsonRequestBody
import com.dorderio.businesscards.R
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.displayMode
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.activity
import com.dorderio.core.base.recycler.loadImage
import com.dorderio.core.util.getJsonExtra
import com.dorderio.core.util.invalidateImage
import com.dorderio.core.util.loadDrawable
import com.dorderio.core.util.setTextRes
import com.dorderio.core.util.toast
import com.dorderio.core.util.toasting
import com.dorderio.core.util.withCacheKey
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator
import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import kotlin.LazyThreadSafetyMode.NONE

@StabilityInferred(parameters = 0)
class ProjectScheduleComparisonActivity : RecyclerActivity<ScheduledPost>() {
    companion object {
        /**
         * Bundle key under which the per-post choice flags are saved and restored.
         */
        const val NEW_VERSION_KEY = "USE_NEW_VERSION"
    }

    lateinit var project: Project
    lateinit var scheduledPosts: List<ScheduledPost>
    /**
     * True at an index means the post at that index in scheduledPosts takes the new design.
     */
    lateinit var useNewVersion: BooleanArray
    /**
     * Holds page ids, not post ids; the ids are added by the bus handler, and bind reads this set
     * to load those pages without cache.
     */
    val regeneratedPostIds: MutableSet<Long> = Collections.newSetFromMap(ConcurrentHashMap())

    override val layoutResId = R.layout.activity_project_schedule_comparison

    private val skipButton by lazy(NONE) { findViewById<TextView>(R.id.bSkip) }
    val submitButton by lazy(NONE) { findViewById<TextView>(R.id.bSubmit) }

    /**
     * One header row, built from view type -2 with a static holder and the header layout.
     */
    override val headerCount: Int get() = 1

    fun hasHeader(): Boolean = true

    override fun createViewHolder(v: View, viewType: Int): Holder = if (viewType == -2) {
        object : StaticHolder(v) {}
    } else {
        ViewHolder(v)
    }

    override fun getLayoutResId(viewType: Int) =
        if (viewType == -2) R.layout.item_scheduled_post_comparison_header else R.layout.item_scheduled_post_comparison

    /**
     * Rows come only from the intent extra and are not reloaded when the project refreshes.
     */
    override fun getItemsOrNull(): List<ScheduledPost> = scheduledPosts

    override fun shouldRefresh() = project.needsRefresh()

    override fun onCreate(savedInstanceState: Bundle?) {
        project = intent.projectFromJson ?: Project()
        scheduledPosts = intent.getJsonExtra<List<ScheduledPost>>("item") ?: emptyList()
        // A restored array is used as it is; otherwise every post starts unchosen (all false).
        useNewVersion = savedInstanceState?.getBooleanArray(NEW_VERSION_KEY) ?: BooleanArray(scheduledPosts.size)

        super.onCreate(savedInstanceState)

        // Singular title only for exactly one post; zero posts gets the plural title.
        setTitle(if (scheduledPosts.size == 1) R.string.update_scheduled_post else R.string.update_scheduled_posts)
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        updateScheduledPosts.postComparisonList.set(recyclerView)

        updateScheduledPosts.button.leaveAsIs.set(skipButton)
        updateScheduledPosts.button.update.set(submitButton)

        // Starts empty on each view creation, so images are loaded with the cache until a new
        // event arrives.
        regeneratedPostIds.clear()
        // The label follows any restored flags, for example "done" after rotation if one post was
        // already chosen.
        updateButtonLabel()

        skipButton.setOnClickListener { finish() }
        submitButton.setOnClickListener {
            // Keeps the posts whose flag is set, in list order.
            val updatedPosts = scheduledPosts.filterIndexed { index, _ -> useNewVersion[index] }

            if (updatedPosts.isNotEmpty()) {
                showProgress(R.string.processing)

                val params = skipApprovalExtras()
                    .put("post_ids", JSONArray().apply {
                        // A post can carry several ids, and all are sent flat; two posts with two
                        // ids and one id give three entries.
                        updatedPosts.flatMap { it.ids.values }.forEach { put(it) }
                    })
                    .put("regenerate_image", "1")

                // Runs in the application scope; on a non-200 result the error is shown only while
                // the activity is still running.
                FirestarterK<JSONObject>(
                    Dorderio.appScope,
                    endpoint = "schedulepost/editpost",
                    params = params.toJsonRequestBody(),
                    env = AppConfig.scheduleEnv,
                    doNotAppendCredentials = skipCredentials(),
                    method = MethodType.POST
                ) { result ->
                    if (result.status == 200) {
                        toast(R.string.finished)

                        // Both the old post image and the scheduled image are invalidated so later
                        // loads fetch the regenerated versions.
                        updatedPosts.forEach {
                            invalidateImage(it.imageUrl)
                            invalidateImage(it.scheduledImageUrl)
                        }

                        "cmdPostScheduled".sendCommand()
                        setResult(Activity.RESULT_OK)
                        finish()
                    } else if (running)
                        showError()
                }
            } else {
                // With nothing chosen, the first press marks every post and relabels the button; a
                // second press then submits them all.
                submitButton.setTextRes(R.string.done)
                scheduledPosts.forEachIndexed { index, _ -> useNewVersion[index] = true }
                notifyDataSetChanged()
            }
        }
    }

    override fun onEventMainThread(event: BusEvent) {
        if (event.id == "cmdOnTheFlyJpegIsNowThere") {
            // Only events for this project count; the event's eventId is matched against each
            // row's pageId.
            if (event.value == project.projectId) {
                items.filter { event.eventId == it.pageId }.forEach {
                    // A false flag marks the page as regenerated so the rebind skips the cache;
                    // every matching row is redrawn either way.
                    if (event.flag == false) regeneratedPostIds += it.pageId
                    notifyItemChanged(it)
                }
            }
        } else if (event.id == "cmdEditorCloseAndGo") {
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Persists the choices so a recreated activity restores them in onCreate.
        outState.putBooleanArray(NEW_VERSION_KEY, useNewVersion)
    }

    fun updateButtonLabel() {
        // "Done" once any post is chosen, otherwise the update action.
        submitButton.setTextRes(if (useNewVersion.any { it }) R.string.done else R.string.update_action)
    }

    private fun onProjectLoaded(project: Project?) {
        // A null project means the refresh failed, so the screen shows an error and closes.
        if (project != null) {
            this.project = project
            reloadAndNotify()

            // The refreshed project is also written to the shared caches after the list reloads.
            updateProjectInCaches(this, project)
        } else {
            showError()
            finish()
        }
    }

    override fun notifyLayoutDone() {
        // The refresh starts only after layout, so onProjectLoaded runs against a built list.
        project.refresh(this) { project: Project? -> onProjectLoaded(project) }
    }

    /**
     * Shows either both the design and the post image with their times, or only the new design
     * when the row is chosen.
     */
    inner class ViewHolder(
        v: View
    ) : Holder(v) {
        val applyButton by lazy(NONE) { itemView.findViewById<ImageView>(R.id.bApply) }
        val modifiedDesignText by lazy(NONE) { itemView.findViewById<TextView>(R.id.tvModifiedDesign) }
        val modifiedPostText by lazy(NONE) { itemView.findViewById<TextView>(R.id.tvModifiedPost) }
        private val designImage by lazy(NONE) { itemView.findViewById<ImageView>(R.id.ivDesign) }
        private val postImage by lazy(NONE) { itemView.findViewById<ImageView>(R.id.ivPost) }

        init {
            updateScheduledPosts.cell.button.apply.set(applyButton)

            // A long press shows a hint: undo when the row is chosen, apply otherwise.
            applyButton.setOnLongClickListener { view: View ->
                view.toasting(if (useNewVersion[dataPosition]) R.string.undo else R.string.apply)
            }

            // A tap flips the row's flag, then redraws that row and updates the submit label.
            onItemClick(applyButton) { i ->
                useNewVersion[i] = !useNewVersion[i]
                notifyItemChanged(i)
                updateButtonLabel()
            }
        }

        override fun bind(position: Int, item: ScheduledPost) {
            val pageIndex = project.pages.indexOfFirst { it.pageId == item.pageId }
            // A post whose page is no longer in the project (indexOfFirst returns -1) is not
            // bound.
            val page = project.pages.getOrNull(pageIndex) ?: return
            // Thumbnail URL for the "/344/" size; the same size string is used for pinging and
            // cancelling.
            val designedThumbnail = page.getSizedThumbnailUrl("/344/", project)

            // Chosen row: the design column is hidden and the post image slot shows the new design
            // with the page's modification time.
            if (useNewVersion[position]) {
                modifiedDesignText.visibility = View.GONE
                designImage.visibility = View.GONE

                applyButton.loadDrawable(R.drawable.ic_undo_24dp)
                // The stored time is in seconds, so it is multiplied by 1000 for Date's
                // milliseconds.
                modifiedPostText.text = ScheduledPost.dateTimeFormat.format(Date(page.lastModified * 1000))

                whenBound(position) {
                    // Each image fits half the list height and half its width plus 8dp; a
                    // 1080px-wide list at density 3 gives 540 + 24 = 564px.
                    val fitToCell: Recycler<ScheduledPost>.(RequestCreator) -> Unit = {
                        if (project.skipImageCache()) {
                            // For projects that skip the image cache, Picasso stores nothing in
                            // memory or on disk.
                            it.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)
                        }
                        it.fitPage(
                            page,
                            this,
                            width = recyclerView.width / 2 + dpToPx(8),
                            height = recyclerView.height / 2,
                            mode = displayMode(activity),
                            noCache = regeneratedPostIds.contains(item.pageId)
                        )
                    }

                    // If the designed thumbnail fails, the fallback thumbnail is tried, unless it
                    // has the same URL, in which case it is null.
                    loadImage(designedThumbnail, postImage, modification = fitToCell) { success ->
                        // Fall back to the thumbnail generated for the scheduled post
                        val thumbnailUrl = if (!success) {
                            page.getSizedThumbnailUrl("/344/", fallback = true)
                                .takeIf { it != designedThumbnail }
                        } else null

                        if (!success) {
                            loadImage(thumbnailUrl, postImage, modification = fitToCell) { loaded ->
                                val activity = recycler as? ProjectScheduleComparisonActivity
                                if (activity != null) {
                                    if (loaded && thumbnailUrl != null) {
                                        // A fallback that loaded is passed with the designed URL
                                        // to copyCachedImage.
                                        copyCachedImage(activity, designedThumbnail, thumbnailUrl)
                                    } else if (!loaded && dataPosition == position &&
                                        !activity.regeneratedPostIds.contains(item.pageId)
                                    ) {
                                        // If neither image loads, the row still shows this
                                        // position and the page is not marked regenerated, the
                                        // page is pinged; page numbers are 1-based, so index 0 is
                                        // page 1.
                                        activity.project.pingPage(activity, pageIndex + 1, page, "/344/")
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Unchosen row: the current design and the scheduled image are shown side by side,
                // each with its own modification time.
                applyButton.loadDrawable(R.drawable.ic_arrow_forward_24dp)
                modifiedDesignText.visibility = View.VISIBLE
                designImage.visibility = View.VISIBLE
                modifiedDesignText.text = ScheduledPost.dateTimeFormat.format(Date(page.lastModified * 1000))
                modifiedPostText.text = ScheduledPost.dateTimeFormat.format(Date(item.modified * 1000))

                whenBound(position) {
                    val fitToCell: Recycler<ScheduledPost>.(RequestCreator, Boolean) -> Unit = { creator, noCache ->
                        creator.fitPage(
                            page,
                            this,
                            width = recyclerView.width / 2 + dpToPx(8),
                            height = recyclerView.height / 2,
                            mode = displayMode(activity),
                            noCache = noCache
                        )
                    }

                    // The design is loaded without cache once its page is marked regenerated.
                    loadImage(designedThumbnail, designImage, modification = {
                        fitToCell(it, regeneratedPostIds.contains(item.pageId))
                    }) { success ->
                        val activity = recycler as? ProjectScheduleComparisonActivity
                        // Same ping rule as above: only on failure, for a row still at this
                        // position, and only before the page is marked regenerated.
                        if (activity != null && !success && dataPosition == position &&
                            !activity.regeneratedPostIds.contains(item.pageId)
                        ) {
                            activity.project.pingPage(activity, pageIndex + 1, page, "/344/")
                        }
                    }

                    // The scheduled image is keyed by its own URL and always loaded with noCache
                    // set.
                    loadImage(item.scheduledImageUrl, postImage, modification = {
                        it.withCacheKey(item.scheduledImageUrl)
                        fitToCell(it, true)
                    })
                }
            }
        }

        override fun onItemBound(position: Int, item: ScheduledPost) {
            val pageIndex = project.pages.indexOfFirst { it.pageId == item.pageId }
            // Cancels any pending ping for this row's page, using the same 1-based number; a
            // missing page gives -1 + 1 = 0.
            project.cancelPing(pageIndex + 1, thumbHeight = "/344/")
        }
    }
}
