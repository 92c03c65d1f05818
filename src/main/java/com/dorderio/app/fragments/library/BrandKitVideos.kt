/*
 * Shows brand-kit video assets in a staggered grid, adding video-specific view holders, add flows
 * and playback to the shared playable-elements base. New videos arrive through picker activities
 * or events, and addMediaFromPicker turns a picked Media into one of three things: a
 * YouTube-backed item, a VideoProject the user can edit or add, or a background upload through
 * VideoUploadService. Items that are playing use view type 187 and get an ExoPlayer-based holder
 * when VideoPlayback.isExoPlayerAvailable() is true, or a VideoView-based holder otherwise.
 * Scrolling the list or the app bar by more than SCROLL_THRESHOLD_DP calls restartPlayback. A
 * project that is waiting for storage permission is held in pendingProject until the permission
 * result for request 9007 arrives.
 */
package com.dorderio.app.fragments.library

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.activity.VideoPickerActivity
import com.dorderio.app.model.BrandKitAsset as BrandKitItem
import com.dorderio.app.model.BrandKitVideo
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.app.model.brandKitVideos
import com.dorderio.app.network.NotificationService
import com.dorderio.app.network.VideoUploadService
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.companyId
import com.dorderio.app.utilities.AppConfig
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.VideoPlayback
import com.dorderio.app.utilities.extractYouTubeId
import com.dorderio.app.utilities.fitToGrid
import com.dorderio.app.utilities.hasVideoEditor
import com.dorderio.app.utilities.hideView
import com.dorderio.app.utilities.openAppInStore
import com.dorderio.app.utilities.openInApp
import com.dorderio.app.utilities.ping
import com.dorderio.app.utilities.fitToSize
import com.dorderio.core.base.isScreenTall
import com.dorderio.app.utilities.showGenericError
import com.dorderio.app.utilities.useAltVideoEmptyState
import com.dorderio.app.utilities.editorIntent
import com.dorderio.app.widget.VideoAction
import com.dorderio.businesscards.R
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.backgroundColor
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.isDarkTheme
import com.dorderio.core.base.isTablet
import com.dorderio.core.base.luminance
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.anyDenied
import com.dorderio.core.util.asUri
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.cancelButton
import com.dorderio.core.util.checkPermissions
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.fitToRecycler
import com.dorderio.core.util.fragmentArgs
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.isReady
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.logError
import com.dorderio.core.util.openLink
import com.dorderio.core.util.putIdArgument
import com.dorderio.core.util.redirectUrl
import com.dorderio.core.util.setIcon
import com.dorderio.core.util.setImageTint
import com.dorderio.core.util.showSafely
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.stopPlaybackSafely
import com.dorderio.core.util.toast
import com.dorderio.core.util.toastMessage
import com.dorderio.core.view.ProgressBar
import com.google.android.material.appbar.AppBarLayout
import com.squareup.picasso.RequestCreator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class BrandKitVideos : PlayableBrandKitElements<BrandKitVideo>() {

    companion object {
        /**
         * Minimum movement, converted to pixels by dpToPx, that counts as a real scroll. Both the
         * RecyclerView listener and onOffsetChanged compare against it, so small jitters do not
         * restart playback.
         */
        private const val SCROLL_THRESHOLD_DP = 8
    }

    /**
     * Project the user chose to add while storage permission was not granted.
     * onRequestPermissionsResult opens it after a grant, or clears it on denial.
     */
    private var pendingProject: VideoProject? = null

    /**
     * App bar offset from the previous onOffsetChanged call. Its difference from the new offset
     * decides whether playback restarts. It starts at 0, so a first callback with an offset beyond
     * the threshold restarts playback at once.
     */
    private var lastScrollOffset = 0

    /**
     * Only the vertical delta of a single callback is checked. For example, if dpToPx(8) is 16 px,
     * a dy of 20 restarts playback and a dy of 10 does not, even when several small callbacks add
     * up to more.
     */
    private val playbackScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if (abs(dy) > dpToPx(SCROLL_THRESHOLD_DP)) {
                restartPlayback()
            }
        }
    }

    /**
     * Picking flows this screen accepts in cmdMediaSelected events. The same list is exposed as
     * mediaPickingFlows.
     */
    private val mediaPickingFlows2 = listOf(MediaPickingFlow.LIBRARY_VIDEO, MediaPickingFlow.LIBRARY_IMAGE_FOR_VIDEO)

    /**
     * Flow passed to selectElement when an item is chosen. It defaults to LIBRARY_VIDEO, and
     * onCreate replaces it with the argMediaPickingFlow argument when one is present.
     */
    private var mediaPickingFlow: MediaPickingFlow = MediaPickingFlow.LIBRARY_VIDEO

    override val screen
        get() = Screen.BRAND_KIT_VIDEOS

    /**
     * Adds one to a positive count from the base class, so 1 becomes 2, while 0 stays 0 and
     * screens without placeholders keep none.
     */
    override val addPlaceholder get() =
            super.addPlaceholder.let { if (it > 0) it + 1 else it }

    /**
     * A null list is ignored, which leaves any cached folder content in place. A non-null list is
     * copied into a mutable list stored under the folder id in brandKitContext.
     */
    override fun setItemsInFolder(id: Long, items: List<BrandKitVideo>?) {
        if (items != null)
            brandKitContext.brandKitVideos[id] = items.toMutableList()
    }

    /**
     * Must stay in step with createViewHolder. Types 187 and 0 use the edit variant only when the
     * screen is editable and the context is a company kit. Types 1 and 2 are the add-video and
     * add-GIF tiles. Type -2 and any unknown type fall back to the base class.
     */
    override fun getLayoutResId(viewType: Int): Int {
        return when (viewType) {
            -2 -> super.getLayoutResId(viewType)
            187 -> {
                if (editable && brandKitContext.isCompany) R.layout.item_brand_kit_video_edit_playing else R.layout.item_brand_kit_video_playing
            }
            0 -> if (editable && brandKitContext.isCompany) R.layout.item_brand_kit_video_edit else R.layout.item_brand_kit_video
            1 -> R.layout.item_brand_kit_video_add
            2 -> R.layout.item_brand_kit_gif_add
            else -> super.getLayoutResId(viewType)
        }
    }

    /**
     * A read-only screen, or a search with a non-empty query, gets the generic empty layout.
     * Otherwise useAltVideoEmptyState() chooses between two video-specific empty layouts.
     */
    override val emptyItemLayout get() =
            if (!editable || isSearchable && searchQuery.isNotEmpty()) R.layout.item_empty
            else if (useAltVideoEmptyState()) R.layout.item_brand_kit_video_empty_alt else R.layout.item_brand_kit_video_empty

    /**
     * The video-specific empty layouts get -4 - 1 = -5, which createViewHolder sends to
     * EmptyViewHolder through its Int.MIN_VALUE..-5 range. The generic empty layout keeps -4 and
     * goes to the base holder.
     */
    override val emptyViewType get() = when (emptyItemLayout) {
        R.layout.item_brand_kit_video_empty, R.layout.item_brand_kit_video_empty_alt -> -4 - 1
        else -> -4
    }

    /**
     * Add tiles are offered only when the alternative empty state is in use.
     */
    override fun hasAddPlaceholder() = useAltVideoEmptyState()

    override val mediaPickingFlows = mediaPickingFlows2

    val isIconsTab = true

    override val spanCount get() = super.spanCount

    /**
     * Compared with event.data in the cmdBrandKitItemsUpdated branch, so only updates for video
     * assets trigger the snackbar and notification cleanup.
     */
    override val type = BrandKitAssetType.VIDEO

    override fun getItemsInFolder(id: Long) = brandKitContext.brandKitVideos[id]

    /**
     * The brand kit must be unlocked first; the target named is GIF for ADD_EXTRA and this
     * screen's name otherwise. ADD_EXTRA is the GIF path and returns early. Every other type opens
     * the VIDEO_PART_OPTIONS dialog, tagged with this fragment's hashCode, which the
     * cmdExecuteAction branch matches against event.number.
     */
    override fun onAddClick(type: String, elementType: BrandKitAssetType) {
        if (assertBrandKitUnlocked(target = if (type == "ADD_EXTRA") "GIF" else name!!)) {
            if (type == "ADD_EXTRA") {
                // With a video editor, GIFs are picked locally; otherwise the Dorderio app handles
                // them if installed, else the user is offered the store page.
                if (hasVideoEditor()) {
                    // Besides the context ordinal and folder, the picker receives the separate-GIF
                    // flag and the original type string as item.
                    intentFor<VideoPickerActivity>(
                        "argMediaPickingFlow" to MediaPickingFlow.LIBRARY_VIDEO.name,
                        "argBrandKitContext" to brandKitContext.ordinal,
                        "argFolderId" to folderId,
                        "argOfferSeparateGifOption" to true,
                        "item" to type
                    )?.let { startActivity(it) }
                } else lifecycleScope.launchSafely {
                    // isInstalled is called inside a lifecycleScope coroutine. If either app is
                    // installed the pro one is opened when present, and the redirect carries the
                    // company id and the add type.
                    if (App.DORDERIO.isInstalled(this@BrandKitVideos) || App.DORDERIO_PRO.isInstalled(this@BrandKitVideos))
                        activity?.let { activity ->
                            App.DORDERIO_PRO.isInstalled(this@BrandKitVideos).let { isPro ->
                                activity.openInApp(if (isPro) App.DORDERIO_PRO else App.DORDERIO,
                                    "${RedirectTarget.ADD_VIDEO.redirectUrl()}?company=${companyId()}&type=$type")
                            }
                        }
                    else
                        alertCompat(R.string.save_gifs_and_export_videos_as_gif, action = {
                            positiveButton(R.string.get_dorderio_for_free) {
                                // The store page always targets App.DORDERIO's package, even
                                // though the pro app is also accepted above.
                                activity?.openAppInStore(App.DORDERIO.packageId(), "GIF editing")
                            }
                            cancelButton {}
                        }).showSafely()
                }

                // Returning here keeps the GIF path from also opening the video part dialog.
                return
            }

            toolbarActivity?.let { activity ->
                val fragment = DialogScreen.VIDEO_PART_OPTIONS.create()
                // The id argument is this fragment's hashCode. As a result, only the instance that
                // opened the dialog acts on the cmdExecuteAction events it produces.
                fragment.putIdArgument(hashCode().toLong())
                activity.showDialogScreen(fragment)
            }
        }
    }

    /**
     * A staggered layout lets each tile keep its own video's aspect ratio, taken from item.size.
     */
    override val isStaggeredGrid get() = true

    override fun createItemFrom(joItem: JSONObject) = BrandKitVideo(joItem)

    override fun copyItem(item: BrandKitVideo) = item.clone()

    override fun createPlaceholder(type: String) = BrandKitVideo(type)

    /**
     * Must mirror getLayoutResId. Type 187 picks the ExoPlayer holder when it is available and the
     * VideoView holder otherwise. Types of -5 and below are empty states. Type 1 has no case of
     * its own and uses the base holder.
     */
    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<BrandKitVideo> = when (viewType) {
        -2 -> super.createViewHolder(v, viewType)
        187 -> {
            if (VideoPlayback.isExoPlayerAvailable()) PlayingExoPlayerViewHolder(v) else PlayingVideoViewHolder(v)
        }
        0 -> VideoViewHolder(v)
        2 -> AddGifViewHolder(v)
        in Int.MIN_VALUE..-5 -> EmptyViewHolder(v)
        else -> super.createViewHolder(v, viewType)
    }

    /**
     * Editing is offered only when an editor is present and the item has a file, has no source and
     * is not marked platform-use-only.
     */
    override fun BrandKitVideo.offerEditing() = hasVideoEditor() && file != null && source == null && !isPlatformUseOnly

    /**
     * Items without a file are skipped. The coroutine starts on the background dispatcher but runs
     * VideoProject.create on Main. The resulting project opens in the editor for the current
     * folder, and a null project is dropped silently.
     */
    override fun BrandKitVideo.edit() {
        val url = file ?: return
        lifecycleScope.launch(backgroundDispatcher()) {
            val activity = activity ?: return@launch
            withContext(Dispatchers.Main) {
                VideoProject.create(activity, url, true, false, null, {}) { project, _ ->
                    if (project != null) openProjectEditor(project, folderId)
                }
            }
        }
    }

    override fun onItemsChanged() {
        super.onItemsChanged()

        // The single scroll listener is re-registered on each items change, so only one
        // listener calls restartPlayback for a scroll.
        recyclerView.removeOnScrollListener(playbackScrollListener)
        recyclerView.addOnScrollListener(playbackScrollListener)
    }

    /**
     * Routes a chosen video part. VIDEO and ADD open the video picker, with the separate GIF
     * option offered only for VIDEO. IMAGE opens the photo picker in the image-for-video flow.
     * BLANK creates an empty project and opens the editor. A null or any other type does nothing.
     */
    fun openVideoPart(type: VideoPart.Type?) {
        when (type) {
            VideoPart.Type.VIDEO, VideoPart.Type.ADD -> intentFor<VideoPickerActivity>(
                "argMediaPickingFlow" to MediaPickingFlow.LIBRARY_VIDEO.name,
                "argBrandKitContext" to brandKitContext.ordinal,
                "argFolderId" to folderId,
                "argOfferSeparateGifOption" to (type != VideoPart.Type.ADD)
            )?.let { startActivity(it) }
            VideoPart.Type.IMAGE -> intentFor<PhotoPickerActivity>(
                "argMediaPickingFlow" to MediaPickingFlow.LIBRARY_IMAGE_FOR_VIDEO.name,
                "argBrandKitContext" to brandKitContext.ordinal,
                "argOfferSeparateGifOption" to true,
                "argFolderId" to folderId
            )?.let { startActivity(it) }
            VideoPart.Type.BLANK -> {
                // Without an attached activity, no blank project is created.
                val activity = activity ?: return
                VideoProject.createBlank(activity) { project -> openProjectEditor(project) }
            }
            else -> {}
        }
    }

    /**
     * Uses the flow taken from the fragment arguments, so the selection is tagged with the way
     * this screen was opened.
     */
    override fun onElementSelected(item: BrandKitVideo) {
        selectElement(item, mediaPickingFlow)
    }

    /**
     * Any asset that is not a BrandKitVideo is ignored by the safe cast.
     */
    fun BrandKitItem.viewItem() {
        playItem(this as? BrandKitVideo ?: return)
    }

    /**
     * YouTube links bypass the in-list player. With the YouTube app installed, the vnd.youtube:
     * scheme plus the extracted id is opened; otherwise the original URL is opened. Every other
     * URL, including a null one, goes to the base playback.
     */
    override fun playItem(item: BrandKitVideo) {
        val url = item.videoUrl
        val youTubeId = url?.extractYouTubeId()
        if (youTubeId != null)
            lifecycleScope.launchSafely {
                activity?.run {
                    val hasYouTubeApp = App.YOUTUBE.isInstalled(this@BrandKitVideos)
                    openLink(if (hasYouTubeApp) "vnd.youtube:$youTubeId" else url)
                }
            }
        else
            super.playItem(item)
    }

    /**
     * An argAction argument requests an action right after the view is created. A non-negative int
     * is used as a VideoPart.Type ordinal, so 0 selects the first declared type. Otherwise getInt
     * yields -1, and the argument is read as a string and passed to the video picker as item.
     */
    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        if (arguments?.containsKey("argAction") == true) {
            val argAction = requireArguments().getInt("argAction", -1)
            if (argAction > -1)
                openVideoPart(VideoPart.Type.values()[argAction])
            else {
                intentFor<VideoPickerActivity>(
                    "argMediaPickingFlow" to MediaPickingFlow.LIBRARY_VIDEO.name,
                    "argBrandKitContext" to brandKitContext.ordinal,
                    "argFolderId" to folderId,
                    "argOfferSeparateGifOption" to true,
                    "item" to requireArguments().getString("argAction")
                )?.let { startActivity(it) }
            }

            // Removing argAction makes the request one-shot, so it is not repeated when the view
            // is recreated or when a cmdAddVideo event arrives.
            requireArguments().remove("argAction")
        }
    }

    override val pagingState
        get() = screen

    /**
     * The argMediaPickingFlow argument must hold a MediaPickingFlow constant name, because valueOf
     * throws on any other string. Hosts that implement VideoActionHost get a read-only list, which
     * also switches the layouts to their non-edit variants.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (fragmentArgs().containsKey("argMediaPickingFlow")) {
            mediaPickingFlow = MediaPickingFlow.valueOf(fragmentArgs().getString("argMediaPickingFlow")!!)
        }

        if (activity is VideoAction.VideoActionHost) {
            editable = false
        }
    }

    /**
     * Commands not listed here fall through to the base class. cmdBrandKitElementSelected does the
     * same for any flow other than LIBRARY_IMAGE_FOR_VIDEO.
     */
    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdAddVideo" -> {
                // Only events aimed at this screen's ordinal act. The branch repeats the argAction
                // handling from onViewCreated2, so whichever of the two runs first consumes the
                // argument.
                if (event.number == screen.ordinal) {
                    if (arguments?.containsKey("argAction") == true) {
                        val argAction = requireArguments().getInt("argAction", -1)
                        if (argAction > -1)
                            openVideoPart(VideoPart.Type.values()[argAction])
                        else {
                            intentFor<VideoPickerActivity>(
                                    "argMediaPickingFlow" to MediaPickingFlow.LIBRARY_VIDEO.name,
                                    "argBrandKitContext" to brandKitContext.ordinal,
                                            "argFolderId" to folderId,
                                    "argOfferSeparateGifOption" to true,
                                    "item" to requireArguments().getString("argAction")
                            )?.let { startActivity(it) }
                        }

                        requireArguments().remove("argAction")
                    }
                }
            }
            "cmdBrandKitElementSelected" -> {
                // A brand-kit image picked for a video is converted to Media and added as a video
                // source, but only while the activity is alive and the fragment is ready. Items
                // whose media has no url are ignored.
                if (event.flow == MediaPickingFlow.LIBRARY_IMAGE_FOR_VIDEO && activity?.isFinishing == false && isReady()) {
                    val media = (event.data as? BrandKitItem)?.toMedia()
                    if (media?.url != null)
                        addMediaFromPicker(media, event.flow)
                } else super.onEventMainThread(event)
            }
            "cmdBrandKitItemsUpdated" -> {
                // The base handling runs first. Then, for updates of this asset type with a
                // nonzero number while the view is shown, the snackbar is dismissed and the upload
                // notification with that number is cancelled.
                super.onEventMainThread(event)

                if (event.data == this.type && event.number != 0 && view?.isShown == true) {
                    toolbarActivity?.snackbarReference?.get()?.dismiss()

                    activity?.let { activity ->
                        NotificationService.cancelNotification<VideoUploadService>(activity, event.number)
                    }
                }
            }
            "cmdExecuteAction" -> {
                // Only the instance whose hashCode was given to the options dialog acts.
                // openVideoPart runs inside a launched coroutine.
                if (event.number == hashCode())
                    lifecycleScope.launchSafely {
                        openVideoPart(event.data as? VideoPart.Type)
                    }
            }
            "cmdMediaSelected" -> {
                // Accepts media for this brand kit context from either of its own picking flows,
                // or for the placeholder context when placeholders are supported. event.media must
                // be non-null here, because the !! operator throws otherwise.
                if ((mediaPickingFlows2.contains(event.flow) && event.data == brandKitContext
                            || supportsPlaceholders() && placeholderMediaPickingFlows.contains(event.flow) && event.data == placeholderContext)
                    && activity?.isFinishing == false && isReady())
                    addMediaFromPicker(event.media!!, event.flow)
            }
            else -> super.onEventMainThread(event)
        }
    }

    /**
     * The source path is taken from the file URI's path, then url, then thumbUrl; if none is set,
     * the user is told the file is missing. YouTube media is added directly by mediaId. With a
     * video editor, a VideoProject is built and the user chooses to edit or add it. Without an
     * editor, the path goes to VideoUploadService.
     */
    fun addMediaFromPicker(m: Media, pickingFlow: MediaPickingFlow?) {
        // Captured now, so every callback below uses the folder that was current when the media
        // was picked.
        val folderId = folderId

        with(m) {
            val path = fileUrl?.asUri()?.path ?: url ?: thumbUrl

            if (path != null) {
                if (type == Media.typeYouTubeVideo) {
                    BrandKitVideo().add { mediaId = m.mediaId }
                } else {
                    if (hasVideoEditor()) {
                        // The completion callback reaches the fragment only through this weak
                        // reference. It skips all of its work if the fragment has already been
                        // collected.
                        val ref = WeakReference(this@BrandKitVideos)
                        ref.get()?.setMainProgressVisibility(View.VISIBLE)
                        // Tracks whether the progress dialog is still open. Completion then
                        // dismisses it only if the user has not already closed it.
                        var showingProgress = true

                        // The third argument is true unless pickingFlow is a video flow, so a null
                        // flow also gives true. The fourth is true for a confirmed gif extension
                        // or a path ending in .gif in any case; for example, clip.GIF counts.
                        ref.get()?.activity?.let { activity ->
                            VideoProject.create(activity, path, pickingFlow?.isVideo() != true,
                                confirmedExtension == "gif" || path.endsWith(".gif", ignoreCase = true), assetName, { call ->
                                    showingProgress = true
                                    // A non-null call means a download is in progress, so the
                                    // message says downloading; otherwise it says processing.
                                    showProgress(R.string.this_may_take_a_while, if (call != null) R.string.downloading_file else R.string.processing)
                                    // Dismissing the dialog cancels the work, either the given
                                    // network call or the pending VideoPlayback download. It also
                                    // records that progress is no longer shown.
                                    progressDialog?.setOnDismissListener {
                                        showingProgress = false
                                        if (call != null) call.cancel() else VideoPlayback.cancelDownload()
                                    }
                                }) { project, t ->
                                ref.get()?.run {
                                    if (showingProgress) {
                                        // The listener is cleared before dismissing, so this
                                        // programmatic dismiss does not cancel work that has
                                        // already finished.
                                        progressDialog?.setOnDismissListener(null)
                                        dismissProgressDialog()
                                    }

                                    setMainProgressVisibility(View.GONE)

                                    // A project opens a choice between Edit, which opens the
                                    // editor, and Add video, which needs storage permission. An
                                    // IOException means the file is missing, any other error shows
                                    // a generic error, and having neither a project nor an error
                                    // means the request was cancelled.
                                    when {
                                        project != null -> alertCompat(R.string.edit_your_videos_for_free_using_our_video_editor, action = {
                                            positiveButton(R.string.edit) {
                                                openProjectEditor(project, folderId)
                                            }
                                            negativeButton(R.string.add_video) {
                                                // Request code 9007 is the one
                                                // onRequestPermissionsResult matches. While
                                                // permission is missing, the project waits in
                                                // pendingProject.
                                                if (checkPermissions(9007, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                                                    activity?.let { activity ->
                                                        project.openInEditor(activity, true, brandKitContext, folderId)
                                                    }
                                                } else pendingProject = project
                                            }
                                        }).showSafely()
                                        t is IOException -> toast(R.string.the_selected_file_seems_to_be_missing)
                                        t != null -> showGenericError(activity)
                                        else -> toast(R.string.request_cancelled)
                                    }
                                }
                            }
                        }
                    } else {
                        // Without an editor, the upload is left to VideoUploadService, which
                        // receives the path, the context ordinal and the folder captured earlier.
                        // The intent's data is cleared before the service is started.
                        activity?.apply {
                            startServiceCompat(intentFor<VideoUploadService>(
                                    "item" to path,
                                    "argBrandKitContext" to brandKitContext.ordinal,
                                            "argFolderId" to folderId
                            ).setData(null))
                        }
                    }
                }
            } else {
                toast(R.string.the_selected_file_seems_to_be_missing)
            }
        }
    }

    /**
     * Defaults to the current folder. addMediaFromPicker and edit pass a folder instead, with
     * addMediaFromPicker passing the one captured at pick time.
     */
    fun openProjectEditor(project: VideoProject, folderId: Long = this.folderId) {
        editorIntent(
            "argProjectId" to project.id,
            "argBrandKitContext" to brandKitContext.ordinal,
            "argFolderId" to folderId
        )?.let { intent -> startActivity(intent) }
    }

    /**
     * Playback also restarts when the app bar moves. The offset is stored on every call, so only
     * the change since the last callback counts; for example, -30 after -10 is a 20 px change.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        super.onOffsetChanged(appBarLayout, verticalOffset)
        if (abs(verticalOffset - lastScrollOffset) > dpToPx(SCROLL_THRESHOLD_DP)) {
            restartPlayback()
        }

        lastScrollOffset = verticalOffset
    }

    /**
     * Only request 9007 is handled. A denial discards the pending project and explains that
     * gallery access is needed. A grant opens the project after 500 ms, using the folder current
     * at that moment, and then clears it. If the array is empty and nothing is reported denied,
     * the project is kept.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            9007 -> {
                if (grantResults.anyDenied()) {
                    toastMessage(getStringWithArgs(R.string.s_needs_access_to_your_gallery_for_you_to_use_your_videos, AppConfig.appName()))
                    pendingProject = null
                } else if (grantResults.isNotEmpty()) {
                    runDelayed(500L) {
                        pendingProject?.let { project ->
                            val activity = activity ?: return@runDelayed
                            project.openInEditor(activity, true, brandKitContext, folderId)
                        }
                        pendingProject = null
                    }
                }
            }
        }
    }

    /**
     * Returns false when the view has no vv child. Otherwise VideoPlayback.stop is called on that
     * child.
     */
    override fun View.stopPlayback(viewDetached: Boolean) =
            findViewById<View?>(R.id.vv)?.let { VideoPlayback.stop(it) } != null

    /**
     * Thumbnail tile for a video that is not playing. YouTube items get an untinted YouTube badge
     * in place of the accent-tinted play icon.
     */
    inner class VideoViewHolder(v: View) : PlayableMediaViewHolder(v) {
        val ivImage by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.ivImage) }
        val bPlay by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.bPlay) }

        /**
         * Margin around thumbnails: 8 dp for company kits and 4 dp otherwise.
         */
        val thumbSize = dpToPx(if (brandKitContext.isCompany) 8 else 4)

        override fun bind(position: Int, item: BrandKitVideo) {
            super.bind(position, item)
            val isYouTube = item.videoUrl?.extractYouTubeId() != null

            bPlay.setImageTint(if (isYouTube) 0 else accentColor())
            bPlay.setIcon(if (isYouTube) R.drawable.source_youtube_small else R.drawable.ic_play_24dp)

            whenLaidOut(position) {
                // When both dimensions are positive, the image is sized to the video's aspect
                // ratio. If either is 0, for example before the first load, the image is fitted to
                // the recycler cell instead.
                val modification: Recycler<*>.(RequestCreator) -> Unit = {
                    val size = item.size
                    if (size.width > 0f && size.height > 0f)
                        it.fitToSize(size, this, margin = thumbSize)
                    else
                        it.fitToRecycler(this, padding = thumbSize)
                }

                // Items without a selected thumbnail pass a null URL, so no thumbnail is requested for an upload that
                // has not finished.
                loadImage(if (item.selectedThumbnail == null) null else item.defaultThumbUrl, ivImage, modification = modification) { _, loaded ->
                    if (loaded) {
                        // Caching the loaded thumbnail's size lets later binds and the playing
                        // holders lay out before anything loads. It also ends the just-created
                        // retry below.
                        item.size = Size(ivImage.drawable.intrinsicWidth, ivImage.drawable.intrinsicHeight)
                        item.justCreated = false
                    } else if (item.justCreated && position == adapterPosition && item.selectedThumbnail != null) {
                        // For a just-created item, the thumbnail URL is polled until it answers,
                        // stopping once the holder is rebound to another position. The image
                        // reloads only if the holder is still at this position.
                        ping(item.defaultThumbUrl, this, until = { adapterPosition == position }, onSuccess = {
                            if (adapterPosition == position)
                                loadImage(item.defaultThumbUrl, ivImage, modification = modification)
                        })
                    }
                }
            }
        }
    }

    /**
     * Player used when ExoPlayer is not available, built on VideoView with an attached
     * MediaController.
     */
    inner class PlayingVideoViewHolder(v: View) : PlayingMediaViewHolder(v) {
        val mediaController = MediaController(v.context)

        private val videoView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<VideoView>(R.id.vv) }

        override fun resetPlayState() {
            mediaController.hide()
        }

        override fun bind(position: Int, item: BrandKitVideo) {
            super.bind(position, item)

            progressBar.visibility = View.VISIBLE

            whenLaidOut(position) {
                // The view is fitted to the grid from the cached size, with 4 dp padding. When the
                // width is unknown, both width and height wrap their content.
                val size = fitToGrid(item.size, padding = dpToPx(4))
                videoView.layoutParams.width = if (size.width > 0f) size.width.toInt() else ViewGroup.LayoutParams.WRAP_CONTENT
                videoView.layoutParams.height = if (size.width > 0f) size.height.toInt() else ViewGroup.LayoutParams.WRAP_CONTENT
                videoView.requestLayout()
                videoView.setVideoURI(item.videoUrl?.asUri())
                videoView.setOnPreparedListener {
                    // The holder may have been rebound, or the item stopped, while the video was
                    // preparing. In that case playback is stopped instead of started.
                    if (position == adapterPosition && item.stillPlaying()) {
                        progressBar.visibility = View.GONE
                        videoView.start()
                        mediaController.show()
                    } else videoView.stopPlaybackSafely()
                }
                // Returning true marks the error as handled, so VideoView does not show its own
                // error dialog and handlePlaybackError decides what happens next.
                videoView.setOnErrorListener { _, what, extra ->
                    logError("Media player error: $what, $extra")
                    handlePlaybackError(position, item)
                    true
                }
            }
        }

        init {
            // On a light theme, a background whose luminance is within 0.2 of the fixed reference
            // color switches the spinner to white so that it stays visible.
            if (!isDarkTheme() && abs(luminance(backgroundColor(v)) - luminance(-16777216)) < 0.2f)
                (progressBar as? ProgressBar)?.setColor(Color.WHITE)

            videoView.setMediaController(mediaController)
        }
    }

    /**
     * ExoPlayer-backed player. The frame is sized from the cached size first, then resized to the
     * real video size once playback reports it.
     */
    inner class PlayingExoPlayerViewHolder(v: View) : PlayingMediaViewHolder(v) {

        val playerView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.vv) }
        val videoFrame by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.flVideoFrame) }

        override fun resetPlayState() {
        }

        override fun bind(position: Int, item: BrandKitVideo) {
            super.bind(position, item)

            progressBar.visibility = View.VISIBLE

            whenLaidOut(position) {
                var size = fitToGrid(item.size, padding = dpToPx(4))
                videoFrame.layoutParams.width = if (size.width > 0f) size.width.toInt() else ViewGroup.LayoutParams.MATCH_PARENT
                // With an unknown size, the frame takes the full width and half the player's width
                // as its height; for example, a 600 px wide player gives a 300 px tall frame.
                videoFrame.layoutParams.height = if (size.width > 0f) size.height.toInt() else playerView.width / 2
                videoFrame.requestLayout()

                // The size callback also stores the real dimensions in item.size for later binds.
                // If the holder was rebound or the item stopped, the player is stopped instead.
                VideoPlayback.play(playerView, item.videoUrl, onError = { handlePlaybackError(position, item) }) { videoSize ->
                    if (position == adapterPosition && item.stillPlaying()) {
                        progressBar.visibility = View.GONE
                        if (videoSize != null) {
                            item.size = videoSize
                            size = fitToGrid(videoSize, padding = dpToPx(4))
                            videoFrame.layoutParams.width = size.width.toInt()
                            videoFrame.layoutParams.height = size.height.toInt()
                            videoFrame.requestLayout()
                        }
                    } else playerView.stopPlayback()
                }
            }
        }

        init {
            if (!isDarkTheme() && abs(luminance(backgroundColor(v)) - luminance(-16777216)) < 0.2f)
                (progressBar as? ProgressBar)?.setColor(Color.WHITE)

            // The player layout's own frame is reset to full width and wrap-content height, and
            // its sticker and image views are hidden, so only the video shows.
            val frame = playerView.findViewById<View>(R.id.flVideoFrame)
            frame.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            frame.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            playerView.findViewById<View>(R.id.stickerView).hideView()
            playerView.findViewById<View>(R.id.ivImage).hideView()
        }
    }

    @SuppressLint("SetTextI18n")
    inner class AddGifViewHolder(v: View) : AddItemViewHolderImpl(v) {
        init {
            lifecycleScope.launchSafely {
                // Without either Dorderio app the GIF add item shows only the label "GIF".
                if (!App.DORDERIO.isInstalled(this@BrandKitVideos) && !App.DORDERIO_PRO.isInstalled(this@BrandKitVideos))
                    (v as? TextView)?.text = "GIF"
            }
        }
    }

    /**
     * Empty-state content. It shows the duration limit when one is configured and wires the
     * external-app button and the add button. It also shows an add-folder button on tablets or
     * tall screens.
     */
    inner class EmptyViewHolder(v: View) : ItemClickHolder(v) {
        private val addButton by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View?>(R.id.bAdd) }
        private val addFolderButton by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View?>(R.id.bAddFolder) }

        init {
            val tvDisclaimer = v.findViewById<TextView>(R.id.tvDisclaimer)
            // A limit of 0 or less hides the disclaimer. Otherwise the limit is shown in whole
            // seconds, with toSeconds truncating, so 60000 ms shows 60 and 90500 ms shows 90.
            val maxMillis = AppConfig.maxVideoDurationMillis()

            if (maxMillis > 0) {
                tvDisclaimer.text = getStringWithArgs(R.string.videos_are_limited_to_no_longer_than_d_seconds, TimeUnit.MILLISECONDS.toSeconds(maxMillis))
            } else {
                tvDisclaimer.visibility = View.GONE
            }

            val useDorderioButton = v.findViewById<View>(R.id.bUseDorderio)
            (useDorderioButton as? TextView)?.let { button ->
                lifecycleScope.launchSafely {
                    // The click listener is set only after the install check finishes, so taps
                    // before then do nothing.
                    val isPro = App.DORDERIO_PRO.isInstalled(this@BrandKitVideos)
                    button.setOnClickListener {
                        activity?.openInApp(if (isPro) App.DORDERIO_PRO else App.DORDERIO, RedirectTarget.ADD_VIDEO.redirectUrl())
                    }
                }
            }

            addButton?.setOnClickListener {
                onAddClick()
            }
            addFolderButton?.run {
                isVisible = activity?.isTablet() == true || activity?.isScreenTall == true

                setOnClickListener {
                    // The add-folder request is posted as an event carrying the context ordinal
                    // and the VIDEO type, rather than being handled in this holder.
                    Event("cmdAddFolder", count = brandKitContext.ordinal, data = BrandKitAssetType.VIDEO).post()
                }
            }
        }
    }
}
