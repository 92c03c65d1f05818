/*
 * Shows a video project's parts in a RecyclerView and edits them, either as a vertical part list
 * or, when isVideoOrder is set, as a horizontal order strip with a playback timeline marker. The
 * project comes from the host activity when it is a VideoProjectProvider; otherwise it is
 * localProject, which onCreate and several bus events reload from usage preferences. Selection is
 * held in currentPosition. onPartSelect and updateButtons build the selected part's actions on a
 * background dispatcher and apply them on the main thread, and cmdElementActionSelected events
 * send each chosen action to an add, replace, delete, crop, flip, rotate or similar handler.
 * Adding or replacing media opens a picker activity whose result arrives as a cmdMediaSelected
 * event, which reads the addPosition stored before the picker opened. Drag and drop reorders both
 * the project and the rows, then broadcasts the new order.
 */
package com.dorderio.app.fragments.editor

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.RectF
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.canhub.cropper.CropImageView
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.AudioPickerActivity
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.activity.VideoPickerActivity
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.app.model.duplicate
import com.dorderio.app.model.replaceAudio
import com.dorderio.app.model.formatDuration
import com.dorderio.app.model.formatTimestamp
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.CropImageActivity
import com.dorderio.app.utilities.MediaConversion
import com.dorderio.app.utilities.handleGenericError
import com.dorderio.app.utilities.ping
import com.dorderio.app.utilities.pingWithProgress
import com.dorderio.app.utilities.test.editor
import com.dorderio.app.utilities.tintFill
import com.dorderio.app.utilities.usagePrefs
import com.dorderio.app.utilities.withSizeFolder
import com.dorderio.businesscards.R
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.formatInt
import com.dorderio.core.base.formatLong
import com.dorderio.core.base.getJsonObject
import com.dorderio.core.base.gson
import com.dorderio.core.base.highlightColor
import com.dorderio.core.base.isLightColor
import com.dorderio.core.base.parseColorOrNull
import com.dorderio.core.base.resString
import com.dorderio.core.base.resolveColor
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.windowBackgroundColor
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.VideoProvider
import com.dorderio.core.util.addTextFormatter
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.argPosition
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.cancelButton
import com.dorderio.core.util.capitalizeFirst
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.fileUri
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.isRemoteUrl
import com.dorderio.core.util.launchCatching
import com.dorderio.core.util.launchOnUi
import com.dorderio.core.util.log
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.parseUri
import com.dorderio.core.util.presentShowcase
import com.dorderio.core.util.setCallerId
import com.dorderio.core.util.setImageRes
import com.dorderio.core.util.setTextRes
import com.dorderio.core.util.shouldShowShowcase
import com.dorderio.core.util.showCompat
import com.dorderio.core.util.showEditTextDialog
import com.dorderio.core.util.showcaseTarget
import com.dorderio.core.util.tint
import com.dorderio.core.util.toIntSafely
import com.dorderio.core.util.toast
import com.dorderio.core.util.withArguments
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min
import java.io.File

/**
 * Base class for part-based video editors: ordering, adding, deleting, selecting,
 * and configuring the parts of a [VideoProject].
 */
abstract class VideoParts : LockableRecyclerScreenFragment<VideoPart>() {
    /**
     * REPLACE_POSITION is negative, so it cannot clash with a real insert index.
     * onSaveInstanceState stores addPosition only when it is above -1, so a pending replace is not
     * saved across recreation.
     */
    companion object {
        /** Sentinel [addPosition] value indicating that the next media selection replaces the selected part. */
        const val REPLACE_POSITION = -2

        /** Saved state key for the part insert position. */
        const val ADD_POSITION_KEY = "ADD_POSITION"
    }

    /** Playback time inside the highlighted segment, used to place the timeline marker. */
    private var segmentTime = 0L

    /** Whether the reorder showcase should be shown on the next video or image row. */
    var showShowcase = false

    /** When true, shows video-order-specific layouts (horizontal list, timeline, etc.). */
    open val isVideoOrder: Boolean = false

    /** Offset added to a list position to index into the full project part list. */
    open val partIndexOffset: Int = 0

    /**
     * List index of the row that currently shows the timeline marker, or -1. updateTimeline uses
     * it to hide the marker on the previous row when playback moves to another segment.
     */
    private var highlightedPart = -1

    /**
     * Index into project.segments of the segment being played, or -1. bind compares each row's
     * segment index with it to decide whether that row shows the marker.
     */
    private var highlightedSegment = -1

    /** When true, new parts are inserted after the selected position. */
    private var insertAfterSelection = true

    /**
     * Selected list position, or -1 for none. This is a list index, so the matching project.parts
     * index is partIndexOffset + currentPosition.
     */
    override var currentPosition = -1

    /** Index of the insertion point for the next add/replace operation, or [REPLACE_POSITION]. */
    var addPosition = -1

    /**
     * Used only when the host activity does not provide a project. Several events replace it with
     * a whole new VideoProject instead of editing it in place.
     */
    open var localProject = VideoProject("")

    /** Which media picking flows this editor supports for add/replace operations. */
    open val mediaPickingFlows: List<MediaPickingFlow> = listOf(
        MediaPickingFlow.EDITOR_VIDEO,
        MediaPickingFlow.EDITOR_AUDIO,
        MediaPickingFlow.EDITOR_IMAGE_FOR_VIDEO
    )

    /** Background color resource for transition rows. */
    open val backgroundColor: Int = R.color.background

    /**
     * Resolved on every read. While the activity is a VideoProjectProvider, its project wins and
     * any value assigned to localProject has no visible effect.
     */
    open val project: VideoProject
        get() = (activity as? VideoProjectProvider)?.videoProject ?: localProject

    /**
     * The old position is kept so that only the row that lost its highlight is redrawn. The
     * following updateButtons call yields an empty action list, because no item exists at -1.
     */
    private fun deselectPart() {
        val position = currentPosition
        currentPosition = -1
        if (position > -1)
            notifyItemChanged(position)
        updateButtons()
    }

    // --- Recycler setup ---

    fun isItemSelected(position: Int): Boolean = position == currentPosition

    /**
     * The part list is local only, so pull-to-refresh, network refresh, dividers and paging are
     * all switched off.
     */
    override fun canRefresh(): Boolean = false

    override fun refreshFromNetwork() {}

    fun showsDividers(): Boolean = false

    override fun isPaginationEnabled(): Boolean = false

    /**
     * Audio parts count as secondary rows.
     */
    fun isSecondaryItem(item: VideoPart): Boolean = item.isAudio

    override fun getLayoutId(): Int = R.layout.fragment_video_parts

    /**
     * Rows come straight from the project's parts list, so every add, delete or reorder on the
     * project changes what this adapter reads.
     */
    override fun getItemsOrNull(): List<VideoPart> = project.parts

    override fun setItems(items: Collection<VideoPart>?) {
        // The base class takes the new items first. After that, the vertical list reselects
        // currentPosition on the UI scope so its actions match the reloaded data; the order strip
        // skips this and waits for cmdSelectVideoPartInVideoOrder instead.
        super.setItems(items)

        if (!isVideoOrder)
            lifecycleScope.launchOnUi {
                onPartSelect()
            }
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        // The 6 dp padding is applied to all four sides of the list.
        val padding = dpToPx(6)
        recyclerView.setPadding(padding, padding, padding, padding)

        // Gives each part type's view type its own recycle pool limit. The add rows use view types
        // -1 and -2, which this loop does not cover.
        for (viewType in VideoPart.Type.values().indices)
            setMaxRecycledViews(viewType)

        // Attaches the DragAndDrop callback, which gives rows long-press reordering and turns
        // swiping off.
        ItemTouchHelper(DragAndDrop()).attachToRecyclerView(recyclerView)
    }

    override fun updateLayoutManager() {
        super.updateLayoutManager()

        // The cast requires the base layout manager to be a LinearLayoutManager; only the order
        // strip is switched to horizontal.
        if (isVideoOrder)
            (layoutManager as LinearLayoutManager).orientation = LinearLayoutManager.HORIZONTAL
    }

    override fun getItemViewType(position: Int): Int {
        val part = items[position]
        // A transition that is also a project segment is drawn with the BLANK layout and holder.
        // For example, a FADE segment in the order strip uses the transition-segment layout
        // instead of the plain transition layout.
        return if (part.isTransition && part in project.segments) VideoPart.Type.BLANK.ordinal else part.type.ordinal
    }

    /**
     * View types -2 and -1 stand for the add-audio and add-video-part rows. Other values are
     * looked up as VideoPart.Type ordinals, and any value with no match falls through to a
     * transition layout.
     */
    override fun getLayoutResId(viewType: Int): Int {
        return when (viewType) {
            -2 -> R.layout.item_part_add

            -1 -> R.layout.item_video_part_add

            else -> when (VideoPart.Type.values().getOrNull(viewType)) {
                // Videos and images share one layout in each mode; only isVideoOrder chooses
                // between the two.
                VideoPart.Type.VIDEO,
                VideoPart.Type.IMAGE -> {
                    if (isVideoOrder) R.layout.item_video_order_or_image
                    else R.layout.item_part_order_video_or_image
                }

                VideoPart.Type.AUDIO -> R.layout.item_part_order_audio

                // BLANK also covers transitions that are segments, as chosen in getItemViewType.
                VideoPart.Type.BLANK -> {
                    if (isVideoOrder) R.layout.item_video_order_transition_segment
                    else R.layout.item_part_order_transition
                }

                // ADD rows use the same layout as the add-audio row but get their own holder,
                // which picks its type when bound.
                VideoPart.Type.ADD -> R.layout.item_part_add

                else -> {
                    // Reached by the transition types that have no case of their own and by
                    // ordinals outside VideoPart.Type.
                    if (isVideoOrder) R.layout.item_video_order_transition
                    else R.layout.item_part_order_transition
                }
            }
        }
    }

    /**
     * Matches the layout mapping in getLayoutResId, so each layout is inflated into the holder
     * class that knows its views.
     */
    override fun createViewHolder(v: View, viewType: Int): RecyclerScreenFragment<VideoPart>.ViewHolder {
        return when (viewType) {
            -2 -> AddAudioViewHolder(v)

            -1 -> AddVideoPartViewHolder(v)

            else -> when (VideoPart.Type.values().getOrNull(viewType)) {
                VideoPart.Type.VIDEO,
                VideoPart.Type.IMAGE -> VideoOrImageViewHolder(v)

                // Audio rows get DurationViewHolder, which DragAndDrop refuses to move.
                VideoPart.Type.AUDIO -> DurationViewHolder(v)

                VideoPart.Type.ADD -> AddPartViewHolder(v)

                else -> TransitionViewHolder(v)
            }
        }
    }

    override fun onItemClick(v: View, position: Int) {
        // The first tap on a row selects it. A tap on the row that is already selected opens it:
        // in the vertical list this moves the player to the part's segment and leaves the screen.
        if (position != currentPosition)
            onPartSelect(position, true)
        else
            onPartOpen(position)
    }

    override fun onItemLongClick(v: View, position: Int) {
        // A long press only selects, so the row pressed to start a drag is selected first.
        if (position != currentPosition)
            onPartSelect(position, true)
    }

    // --- Events ---

    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdSelectVideoPartInVideoOrder" -> {
                // event.index is a project.parts index, not a list position; a negative value
                // clears the selection.
                val index = event.index

                if (index < 0)
                    deselectPart()
                else {
                    val updatedProject = event.obj as VideoProject

                    // An index past the end means the sender has parts this list lacks. The
                    // project is reloaded from preferences, or taken from the event when nothing
                    // is stored, before the row is selected.
                    if (index >= project.parts.size) {
                        localProject = usagePrefs.getJsonObject<VideoProject>("prefsKeyVideoProjectForId_${updatedProject.id}")
                            ?: updatedProject
                        refreshItems()
                    }

                    // Converts the parts index to a list position. For example, partIndexOffset 2
                    // and index 5 select the row at position 3.
                    onPartSelect(index - partIndexOffset, true)
                }
            }

            "cmdDeleteVideoPart" -> {
                // Skips deletions this fragment sent itself, recognised by its hash code as
                // sender, and deletions from other projects.
                if (event.item == project && event.sender != hashCode().toString()) {
                    deselectPart()

                    // The removed part is taken out of the list only after the cleared action list
                    // has been applied; the order strip then scrolls to its end.
                    updateButtons(true) {
                        remove(event.data as VideoPart)

                        if (isVideoOrder)
                            scrollToEnd()
                    }
                }
            }

            "cmdDeleteVideoProject" -> {
                // Only the vertical list closes when its project is deleted; the order strip
                // stays.
                if (!isVideoOrder && event.text == project.id)
                    onBackPressed()
            }

            "cmdVideoPartReversed" -> {
                val updatedProject = event.obj as VideoProject

                // Ignores reversals in other projects. When the reversed part is the selected one,
                // its actions are rebuilt so the Reverse state shown stays current.
                if (updatedProject.id == project.id) {
                    localProject = updatedProject
                    refreshItems()

                    if (currentPosition == event.index - partIndexOffset)
                        updateButtons()
                }
            }

            "cmdUpdateVideoProject" -> {
                val updatedProject = event.obj as VideoProject

                // Takes the broadcast copy as the new project and reloads all rows from it.
                if (updatedProject.id == project.id) {
                    localProject = updatedProject
                    refreshItems()
                }
            }

            "cmdExecuteAction" -> {
                // Handles only requests addressed to this fragment's hash code, which is the
                // caller id given to the part options dialog when it opens.
                if (event.index == hashCode()) {
                    val type = event.obj as VideoPart.Type
                    var position = -1

                    // Reached from the PartAdd action, the new part goes right after the
                    // selection: currentPosition 3 gives position 4. When the selection is audio
                    // it goes before the first non-audio row instead, and with no such row
                    // indexOfFirst yields -1. From the add row this flag is false and position
                    // stays -1.
                    if (insertAfterSelection) {
                        val selected = items.getOrNull(currentPosition)

                        position = if (selected != null && selected.isAudio)
                            items.indexOfFirst { !it.isAudio }
                        else
                            currentPosition + 1
                    }

                    onPartAdd(type, position)
                }
            }

            "cmdBrandKitElementSelected" -> {
                // The flow must be present, and the asset is ignored when this editor does not
                // support its flow.
                if (event.flow!! in mediaPickingFlows) {
                    // Brand-kit assets are added through the same path as picked media, but only
                    // when they carry a URL.
                    val media = (event.obj as? BrandKitAsset)?.toMedia()

                    if (media != null && media.url != null)
                        onMediaSelected(
                            media,
                            event.flow == MediaPickingFlow.EDITOR_IMAGE_FOR_VIDEO,
                            event.flow == MediaPickingFlow.EDITOR_AUDIO
                        )
                }
            }

            "cmdElementActionSelected" -> {
                // Every action needs a selected part; without one the event is dropped.
                if (isAlive()) {
                    val selected = items.getOrNull(currentPosition) ?: return

                    when (event.obj as ElementActionType) {
                        ElementActionType.PartAdd -> {
                            // Opens the part options dialog with this fragment as caller. The type
                            // picked there comes back as cmdExecuteAction and is inserted after
                            // the selection.
                            insertAfterSelection = true

                            toolbarActivity?.let { toolbarActivity ->
                                val fragment = DialogScreen.VIDEO_PART_OPTIONS.create()
                                fragment.withArguments("argEditing" to true)
                                fragment.setCallerId(hashCode().toLong())
                                toolbarActivity.showDialog(fragment)
                            }
                        }

                        ElementActionType.PartDelete -> deleteSelectedPart()

                        ElementActionType.PartDuplicate -> duplicateSelectedPart()

                        ElementActionType.ReplaceVideo -> openVideoPicker()

                        ElementActionType.ReplaceImage -> openImagePicker()

                        ElementActionType.ReplaceAudio -> openAudioPicker()

                        ElementActionType.Crop -> onCrop(selected)

                        ElementActionType.FitStretch -> toggleFitStretch(selected)

                        ElementActionType.Reverse -> onReverse(selected)

                        ElementActionType.Loop -> toggleLoop(selected)

                        ElementActionType.Duration -> showDurationDialog(selected)

                        ElementActionType.FlipHorizontal -> toggleFlipHorizontal(selected)

                        ElementActionType.FlipVertical -> toggleFlipVertical(selected)

                        // When exactly one axis is flipped, the visible turn is mirrored, so
                        // RotateLeft adds +90 instead of -90. For example, flippedHorizontally
                        // true and flippedVertically false give 90. RotateRight is the opposite
                        // case.
                        ElementActionType.RotateLeft -> rotatePart(selected, if (selected.flippedHorizontally != selected.flippedVertically) 90 else -90)

                        ElementActionType.RotateRight -> rotatePart(selected, if (selected.flippedHorizontally == selected.flippedVertically) 90 else -90)

                        else -> super.onEventMainThread(event)
                    }
                }
            }

            // The selected part's actions, shown under the list; a tap runs one, or shows the ones it groups
            "cmdShowElementActions" -> {
                // Rebuilds the action strip under the list from the event's actions; nothing
                // happens when the view is gone.
                val list = view?.findViewById<ViewGroup>(R.id.llElementActions) ?: return
                list.removeAllViews()
                for (action in event.data as List<ElementAction>)
                    list.addView((layoutInflater.inflate(R.layout.item_element_action, list, false) as TextView).apply {
                        text = action.title
                        setCompoundDrawablesRelativeWithIntrinsicBounds(0, action.iconRes, 0, 0)
                        setOnClickListener {
                            // A grouped action such as FlipAll posts this event again with its
                            // children, so tapping it replaces the strip with the sub-actions
                            // instead of expanding in place.
                            if (action.children.isNotEmpty())
                                Event("cmdShowElementActions", data = action.children).post()
                            else
                                Event("cmdElementActionSelected", data = action.type).post()
                        }
                    })
            }

            "cmdTransitionSelected" -> {
                // Transitions are accepted only from the video flow and only by editors that offer
                // that flow.
                if (event.flow == MediaPickingFlow.EDITOR_VIDEO && event.flow!! in mediaPickingFlows)
                    addTransition(event.type as VideoPart.Type)
            }

            "cmdUpdateVideoPartInVideoOrder" -> {
                val updatedProject = event.obj as VideoProject
                val index = event.index

                // An index inside the current parts replaces that one row in place and refreshes
                // the actions when it is the selected row. An index past the end reloads the whole
                // project, as cmdSelectVideoPartInVideoOrder does.
                if (index < project.parts.size) {
                    val position = index - partIndexOffset
                    set(position, event.obj2 as VideoPart)

                    if (position == currentPosition)
                        updateButtons(true)
                } else {
                    localProject = usagePrefs.getJsonObject<VideoProject>("prefsKeyVideoProjectForId_${updatedProject.id}")
                        ?: updatedProject
                    refreshItems()
                }
            }

            "cmdMediaSelected" -> {
                // The media must be non-null; empty media returned by a picker is ignored.
                if (event.flow in mediaPickingFlows && event.media!!.type != Media.typeEmpty)
                    onMediaSelected(
                        event.media!!,
                        event.flow == MediaPickingFlow.EDITOR_IMAGE_FOR_VIDEO,
                        event.flow == MediaPickingFlow.EDITOR_AUDIO
                    )
            }

            "cmdAddVideoPart" -> {
                // Accepts only parts that another screen produced with a cut in this project, and
                // inserts the new piece right after the selection.
                if (event.item == project && event.sender != hashCode().toString() && event.text == "Cut") {
                    add(currentPosition + 1, event.data as VideoPart)

                    if (isVideoOrder)
                        scrollToEnd()
                }
            }

            else -> super.onEventMainThread(event)
        }
    }

    // --- Edit dialogs ---

    fun showDurationDialog(part: VideoPart) = showEditTextDialog(
        R.string.duration,
        R.string.milliseconds,
        text = formatLong(part.durationMs),
        inputType = InputType.TYPE_CLASS_NUMBER,
        setUpEditText = {
            addTextFormatter { it.toIntSafely()?.let { number -> formatInt(number) } }
        }
    ) { text ->
        val milliseconds = text.toIntSafely()

        // Returning null accepts the input and closes the dialog. Returning a string resource
        // keeps the dialog open with that message, so any text toIntSafely cannot parse is
        // rejected.
        if (milliseconds != null) {
            part.setDurationMs(milliseconds.toLong())
            updateItem(part)
            // The row is redrawn with the new duration before the change is pushed to the project.
            part.update(project)
            null
        } else
            R.string.must_not_be_empty
    }

    fun updateShowcaseOrder() {
        if (shouldShowShowcase(R.string.prefsShowcaseVideoOrder)) {
            // The reorder hint is armed only when more than one non-add row exists; the next
            // VideoOrImageViewHolder created shows it and clears the flag.
            val segments = items.count { it.type != VideoPart.Type.ADD }

            if (segments > 1)
                showShowcase = true
        }
    }

    // --- Part selection ---

    /** Rebuilds the actions applicable to the selected part, then runs [callback] on the main thread. */
    fun updateButtons(userAction: Boolean = false, fromOnResume: Boolean = false, callback: (suspend () -> Unit)? = null) {
        // The action list is built on the background dispatcher, reading items and file existence
        // there, and handed to the main thread at the end.
        lifecycleScope.launch(backgroundDispatcher) {
            val actions = mutableListOf<ElementAction>()
            val part = items.getOrNull(currentPosition)

            if (part != null) {
                // The element id is the part's project.parts index written as text, not its list
                // position.
                val element = EditorElement((partIndexOffset + currentPosition).toString(), ElementType.videoPart)
                var offerFitStretch = false

                // Only a trimmed part carries start and end times. For example, a 10000 ms source
                // trimmed to 2000–6000 sets both, and cut becomes true if another part from the
                // same source file has different trim points.
                if (0L < part.trimStart || part.trimEnd < part.sourceDuration) {
                    element.startTime = part.trimStart
                    element.endTime = part.trimEnd
                    element.cut = items.any {
                        it.sourcePath == part.sourcePath && (it.trimStart != part.trimStart || it.trimEnd != part.trimEnd)
                    }
                }

                element.positionTime = part.positionTime
                element.speed = part.speed
                element.volume = part.volume
                // Mute is derived from the volume: a volume of exactly 0 counts as muted.
                element.mute = part.volume == 0f
                element.cropArea = part.cropArea?.let {
                    RectF(it.left.toFloat(), it.top.toFloat(), it.right.toFloat(), it.bottom.toFloat())
                }
                element.flippedHorizontally = part.flippedHorizontally
                element.flippedVertically = part.flippedVertically
                element.fitStretch = part.fitStretch
                element.loop = part.loop
                element.reverse = part.isReversed
                element.url = part.url
                element.rotation = part.rotation.toFloat()
                // A part without a fill colour is reported as black.
                element.fillColor = part.fillColor ?: "#000000"

                // Parts can be added after any selected part except an audio one.
                if (!part.isAudio)
                    actions.add(ElementAction(activity, ElementActionType.PartAdd, element))

                // Missing video and image files can't be duplicated
                if (!(part.isVideo || part.isImage) || part.file?.exists() == true)
                    actions.add(ElementAction(activity, ElementActionType.PartDuplicate, element))

                // Delete is offered for every selected part; deleteSelectedPart decides whether
                // the whole project goes.
                actions.add(ElementAction(activity, ElementActionType.PartDelete, element))

                if (part.isVideo) {
                    actions.add(ElementAction(activity, ElementActionType.ReplaceVideo, element))

                    if (part.file?.exists() == true) {
                        // Fit/stretch is offered when the part is already stretched or when its
                        // aspect ratio differs from the project format's. For example, a 1920x1080
                        // clip in a 1080x1080 format qualifies.
                        if (part.fitStretch || part.width.toFloat() / part.height != project.format.width / project.format.height)
                            offerFitStretch = true

                        actions.add(ElementAction(activity, ElementActionType.Crop, element))
                        actions.add(ElementAction(activity, ElementActionType.Speed, element))
                        actions.add(ElementAction(activity, ElementActionType.Cut, element))
                        actions.add(ElementAction(activity, ElementActionType.Trim, element))
                        actions.add(ElementAction(activity, ElementActionType.Reverse, element))

                        if (offerFitStretch)
                            actions.add(ElementAction(activity, ElementActionType.FitStretch, element))

                        val flipAll = ElementAction(activity, ElementActionType.FlipAll, element)
                        flipAll.children.add(ElementAction(activity, ElementActionType.FlipHorizontal, element))
                        flipAll.children.add(ElementAction(activity, ElementActionType.FlipVertical, element))
                        actions.add(flipAll)

                        val rotateAll = ElementAction(activity, ElementActionType.RotateAll, element)
                        rotateAll.children.add(ElementAction(activity, ElementActionType.RotateLeft, element))
                        rotateAll.children.add(ElementAction(activity, ElementActionType.RotateRight, element))
                        actions.add(rotateAll)

                        // Fill colour is offered only while the part is fitted rather than
                        // stretched and fit/stretch applies.
                        if (offerFitStretch && !part.fitStretch)
                            actions.add(ElementAction(activity, ElementActionType.FillColor, element))

                        actions.add(ElementAction(activity, ElementActionType.Mute, element))
                    }
                } else if (part.isAudio) {
                    actions.add(ElementAction(activity, ElementActionType.ReplaceAudio, element))

                    // Audio editing actions beyond Replace need the file to exist on disk.
                    if (part.file?.exists() == true) {
                        actions.add(ElementAction(activity, ElementActionType.Speed, element))
                        actions.add(ElementAction(activity, ElementActionType.StartTime, element))
                        actions.add(ElementAction(activity, ElementActionType.Trim, element))
                        actions.add(ElementAction(activity, ElementActionType.Reverse, element))
                        actions.add(ElementAction(activity, ElementActionType.Loop, element))
                        actions.add(ElementAction(activity, ElementActionType.Mute, element))
                    }
                } else if (part.isImage || part.isTransition) {
                    actions.add(ElementAction(activity, ElementActionType.Duration, element))

                    // BLANK and FADE parts get a fill colour action; other transition types get
                    // only Duration.
                    when (part.type) {
                        VideoPart.Type.BLANK,
                        VideoPart.Type.FADE -> actions.add(ElementAction(activity, ElementActionType.FillColor, element))

                        VideoPart.Type.IMAGE -> {
                            actions.add(ElementAction(activity, ElementActionType.ReplaceImage, element))

                            if (part.file?.exists() == true) {
                                // Besides the aspect-ratio test, images are offered fit/stretch
                                // whenever the project contains any video segment.
                                offerFitStretch = part.fitStretch
                                    || part.width.toFloat() / part.height != project.format.width / project.format.height
                                    || project.segments.any { it.isVideo }

                                actions.add(ElementAction(activity, ElementActionType.Crop, element))

                                if (offerFitStretch)
                                    actions.add(ElementAction(activity, ElementActionType.FitStretch, element))

                                val flipAll = ElementAction(activity, ElementActionType.FlipAll, element)
                                flipAll.children.add(ElementAction(activity, ElementActionType.FlipHorizontal, element))
                                flipAll.children.add(ElementAction(activity, ElementActionType.FlipVertical, element))
                                actions.add(flipAll)

                                val rotateAll = ElementAction(activity, ElementActionType.RotateAll, element)
                                rotateAll.children.add(ElementAction(activity, ElementActionType.RotateLeft, element))
                                rotateAll.children.add(ElementAction(activity, ElementActionType.RotateRight, element))
                                actions.add(rotateAll)

                                if (offerFitStretch && !part.fitStretch)
                                    actions.add(ElementAction(activity, ElementActionType.FillColor, element))
                            }
                        }

                        else -> {}
                    }
                }

                // The element keeps the full list of actions that apply to it.
                element.applicableActions = actions
            }

            // Applied on the main thread. With no selection, part is null and the action list is
            // empty; callback runs after the actions are shown.
            withContext(mainDispatcher) {
                updateButtonsAndShowActions(userAction, fromOnResume, this@VideoParts, part, actions, callback)
            }
        }
    }

    /**
     * When segment is not passed, segmentIndex must be a valid index into project.segments.
     */
    fun updateTimeline(timeMs: Long, segmentIndex: Int, segment: VideoPart = project.segments[segmentIndex]) {
        if (isVideoOrder) {
            // Only the order strip shows a timeline marker; the part's list index must be found
            // first.
            val index = items.indexOf(segment)

            if (index > -1) {
                val holder = recyclerView.findViewHolderForAdapterPosition(toAdapterPosition(index)) as? BaseViewHolder

                // On a change of segment, the marker moves. The previous row hides it directly
                // when its holder is on screen; otherwise it is rebound, and bind hides it because
                // highlightedSegment has changed.
                if (segmentIndex != highlightedSegment) {
                    val previousPart = highlightedPart
                    highlightedPart = index
                    highlightedSegment = segmentIndex
                    segmentTime = timeMs

                    if (previousPart > -1) {
                        val previousHolder = recyclerView.findViewHolderForAdapterPosition(toAdapterPosition(previousPart)) as? BaseViewHolder

                        if (previousHolder != null)
                            previousHolder.setTimelineVisible(false)
                        else
                            notifyItemChanged(previousPart)
                    }

                    holder?.setTimelineVisible(true)
                } else
                    segmentTime = timeMs

                // A visible row moves its marker after layout; an off-screen row is rebound, and
                // bind places the marker.
                if (holder != null)
                    holder.showTimelineOnLayout(segment)
                else
                    notifyItemChanged(index)
            }
        }
    }

    fun onPartOpen(position: Int = currentPosition) {
        // In the order strip, opening a part does the same as selecting it.
        if (isVideoOrder) {
            onPartSelect(position, true)
        } else if (position >= 0 && items.size > position) {
            val part = items[position]

            if (part.type == VideoPart.Type.ADD)
                return

            val segments = project.segments
            // Finds the segment linked to the part, passing the part's project.parts index.
            val indexOfSegment = part.indexOfLinkedSegment(project, VideoPart.TransitionLinking.NEAREST_PREFERRING_NEXT, partIndexOffset + position, segments)

            if (indexOfSegment > -1) {
                // For audio, the part's start time goes along as text with the segment index and
                // the project.
                Event(
                    "cmdMoveToVideoSegment",
                    if (part.isAudio) part.positionTime.toString() else null,
                    indexOfSegment,
                    obj = project,
                    obj2 = segments[indexOfSegment]
                ).send()

                // The vertical list closes once the player has been moved.
                onBackPressed()
            } else if (part.isVideo || part.isImage) {
                toast(R.string.file_was_moved_removed_or_renamed)
            }
        }
    }

    /** Selects the part, refreshes the actions and moves the player to its segment. */
    fun onPartSelect(position: Int = currentPosition, userAction: Boolean = false) {
        // Invalid positions, add rows and a fragment that is no longer alive are ignored.
        if (position < 0 || items.size <= position || !isAlive())
            return

        val part = items[position]

        if (part.type == VideoPart.Type.ADD)
            return

        // The previous selection is kept so both rows can be redrawn once the new actions are in
        // place.
        val oldPosition = currentPosition
        currentPosition = position

        updateButtons(userAction) {
            notifyItemChanged(position)

            if (position != oldPosition && oldPosition > -1)
                notifyItemChanged(oldPosition)

            if (!isVideoOrder)
                // Only the vertical list scrolls to the selection; the order strip keeps its
                // scroll position.
                smoothScrollToPosition(toAdapterPosition(position))

            val segments = project.segments
            // The player is moved to the linked segment only after the actions are applied, as in
            // onPartOpen but without leaving the screen.
            val indexOfSegment = part.indexOfLinkedSegment(project, VideoPart.TransitionLinking.NEAREST_PREFERRING_NEXT, partIndexOffset + position, segments)

            if (indexOfSegment > -1)
                Event(
                    "cmdMoveToVideoSegment",
                    if (part.isAudio) part.positionTime.toString() else null,
                    indexOfSegment,
                    obj = project,
                    obj2 = segments[indexOfSegment]
                ).send()
        }
    }

    // --- Add, replace, delete, duplicate ---

    open fun onPartAdd(type: VideoPart.Type, position: Int = -1) {
        // Stored before the picker opens; onMediaSelected and addTransition read it later to place
        // the new part.
        addPosition = position

        when (type) {
            // Each picker opens only when this editor supports its flow; otherwise the call does
            // nothing.
            VideoPart.Type.VIDEO -> if (MediaPickingFlow.EDITOR_VIDEO in mediaPickingFlows) {
                val intent = activity?.let {
                    createIntent(
                        it, VideoPickerActivity::class.java,
                        "argMediaPickingFlow" to "EDITOR_VIDEO",
                        "argDisableOnlineOptions" to true,
                        "argOfferVideoTransitions" to true,
                        "argOfferSeparateGifOption" to true
                    )
                }

                if (intent != null)
                    startActivity(intent)
            }

            VideoPart.Type.IMAGE -> if (MediaPickingFlow.EDITOR_IMAGE_FOR_VIDEO in mediaPickingFlows) {
                val intent = activity?.let {
                    createIntent(
                        it, PhotoPickerActivity::class.java,
                        "argMediaPickingFlow" to "EDITOR_IMAGE_FOR_VIDEO",
                        "argOfferSeparateGifOption" to true
                    )
                }

                if (intent != null)
                    startActivity(intent)
            }

            VideoPart.Type.AUDIO -> if (MediaPickingFlow.EDITOR_AUDIO in mediaPickingFlows) {
                val intent = activity?.let {
                    createIntent(
                        it, AudioPickerActivity::class.java,
                        "argMediaPickingFlow" to "EDITOR_AUDIO",
                        "argDisableOnlineOptions" to true
                    )
                }

                if (intent != null)
                    startActivity(intent)
            }

            else -> addTransition(type)
        }
    }

    fun addTransition(type: VideoPart.Type) {
        val position = addPosition
        // A list position is turned into a project index; negative positions such as -1 are passed
        // to addPart unchanged.
        val part = project.addPart(type, if (position >= 0) position + partIndexOffset else position)
        // The list index is read back from where addPart actually put the part, so it stays right
        // even when -1 was requested.
        add(project.parts.indexOf(part) - partIndexOffset, part)

        if (isVideoOrder) {
            updateShowcaseOrder()
            scrollToEnd()
        }
    }

    fun openAudioPicker() {
        if (MediaPickingFlow.EDITOR_AUDIO in mediaPickingFlows) {
            // Marks the next media result as a replacement of the selected part rather than an
            // insert; the video and image pickers below do the same.
            addPosition = REPLACE_POSITION

            val intent = activity?.let {
                createIntent(
                    it, AudioPickerActivity::class.java,
                    "argMediaPickingFlow" to "EDITOR_AUDIO",
                    "argDisableOnlineOptions" to true
                )
            }

            if (intent != null)
                startActivity(intent)
        }
    }

    fun openImagePicker() {
        if (MediaPickingFlow.EDITOR_IMAGE_FOR_VIDEO in mediaPickingFlows) {
            addPosition = REPLACE_POSITION

            val intent = activity?.let {
                createIntent(
                    it, PhotoPickerActivity::class.java,
                    "argMediaPickingFlow" to "EDITOR_IMAGE_FOR_VIDEO",
                    "argOfferSeparateGifOption" to true
                )
            }

            if (intent != null)
                startActivity(intent)
        }
    }

    fun openVideoPicker() {
        if (MediaPickingFlow.EDITOR_VIDEO in mediaPickingFlows) {
            addPosition = REPLACE_POSITION

            val intent = activity?.let {
                createIntent(
                    it, VideoPickerActivity::class.java,
                    "argMediaPickingFlow" to "EDITOR_VIDEO",
                    "argDisableOnlineOptions" to true,
                    "argOfferSeparateGifOption" to true
                )
            }

            if (intent != null)
                startActivity(intent)
        }
    }

    fun onMediaSelected(media: Media, image: Boolean = false, audio: Boolean = false) {
        showProgress(R.string.processing)

        // Set once a download or conversion has installed a dismiss listener, so the completion
        // callback knows it must remove it.
        var cancelOnDismiss = false
        // When a download or conversion starts, the progress text changes. Dismissing the dialog
        // then cancels the network call, or MediaConversion when there is no call.
        val onDownloadStart: (Call?) -> Unit = { call ->
            cancelOnDismiss = true

            showProgress(R.string.this_may_take_a_while, if (call != null) R.string.downloading_file else R.string.processing)

            progressDialog?.setOnDismissListener {
                cancelOnDismiss = false

                if (call != null)
                    call.cancel()
                else
                    MediaConversion.cancel()
            }
        }

        // This path is used only for GIF detection; the URL actually added is computed separately
        // below.
        val path = media.fileUrl?.let { parseUri(it).path } ?: media.url ?: media.thumbUrl
        // Audio is never treated as GIF. Otherwise a confirmed gif extension or a path ending in
        // .gif, in any letter case, marks it.
        val gif = !audio && (media.confirmedExtension == "gif" || path != null && path.endsWith(".gif", true))

        // Library images are fetched in the smallest size that still covers the video format
        val url = media.fileUrl?.let { parseUri(it).path } ?: media.url?.let { url ->
            if (image && !gif && media.type == Media.typeLibrary) {
                // The shorter side of the format picks the size. For example, a 1080x1920 format
                // gives 1080, which is below 1280, so the /web/ folder is used. 1440 and above
                // keeps the plain URL.
                val size = min(project.format.width, project.format.height)

                when {
                    size < 160f -> media.thumbUrl ?: url
                    size < 480f -> withSizeFolder(url, "/mobile/")
                    size < 800f -> withSizeFolder(url, "/tab/")
                    size < 1280f -> withSizeFolder(url, "/web/")
                    size < 1440f -> withSizeFolder(url, "/largeweb/")
                    else -> url
                }
            } else
                url
        } ?: media.thumbUrl

        // The selection and the replace flag are captured now, so the callback replaces this same
        // part even if the selection changes during a download.
        val selected = items.getOrNull(currentPosition)
        val replace = addPosition == REPLACE_POSITION
        val callback: (VideoPart?, Throwable?) -> Unit = { part, t ->
            if (cancelOnDismiss)
                progressDialog?.setOnDismissListener(null)

            hideProgress()

            if (part != null && replace) {
                // replaceWith swaps the captured part; only when it succeeds are the actions
                // rebuilt and the row redrawn.
                if (replaceWith(part) { it == selected })
                    updateButtons(true) {
                        notifyItemChanged(currentPosition)
                    }
            } else if (part != null) {
                // The part is added at the list index matching where the project placed it.
                add(project.parts.indexOf(part) - partIndexOffset, part)

                if (isVideoOrder) {
                    updateShowcaseOrder()
                    scrollToEnd()
                }
            } else if (t is IOException)
                toast(R.string.the_selected_file_seems_to_be_missing)
            else if (t != null)
                handleGenericError(activity)
            else
                toast(R.string.request_cancelled)
        }

        val activity = activity ?: return

        if (url != null) {
            // Audio replacement goes through the selected part; with no selection nothing is
            // replaced.
            if (audio && replace)
                selected?.replaceAudio(activity, project, url, onDownloadStart, callback)
            else if (audio)
                project.addAudio(activity, url, onDownloadStart, callback)
            else if (url != media.url && withSizeFolder(url, "/original/") != media.url && isRemoteUrl(url))
                ping(url, this) { resolvedUrl ->
                    if (replace)
                        selected?.replaceVideoOrImage(activity, project, resolvedUrl, image, gif, onDownloadStart, callback)
                    else
                        project.addVideoOrImage(activity, resolvedUrl, image, gif, if (addPosition < 0) addPosition else partIndexOffset + addPosition, onDownloadStart, callback)
                }
            else if (url.contains("s3.amazonaws.com") && isRemoteUrl(url))
                // S3 URLs are checked with a progress variant whose start marks the dialog as
                // cancellable.
                pingWithProgress(url, this, onStart = { cancelOnDismiss = true }) { resolvedUrl ->
                    if (replace)
                        selected?.replaceVideoOrImage(activity, project, resolvedUrl, image, gif, onDownloadStart, callback)
                    else
                        project.addVideoOrImage(activity, resolvedUrl, image, gif, if (addPosition < 0) addPosition else partIndexOffset + addPosition, onDownloadStart, callback)
                }
            else if (replace)
                selected?.replaceVideoOrImage(activity, project, url, image, gif, onDownloadStart, callback)
            else
                project.addVideoOrImage(activity, url, image, gif, if (addPosition < 0) addPosition else partIndexOffset + addPosition, onDownloadStart, callback)
        } else
            hideProgress()
    }

    fun deleteSelectedPart() {
        val position = currentPosition

        if (position >= 0 && items.size > position && items[position].type != VideoPart.Type.ADD) {
            // The project itself is deleted when its last visual part goes, unless every flow is optional
            if (mediaPickingFlows.any { !it.isOptional } && project.parts.count { !it.isAudio } == 1) {
                // Without an activity nothing is deleted.
                project.delete(activity ?: return)
                return
            }

            // Transitions are removed straight away; other parts ask for confirmation first. The
            // project index is partIndexOffset plus the list position.
            if (items[position].isTransition)
                project.deletePart(partIndexOffset + position)
            else
                alertCompat(R.string.are_you_sure_you_would_like_to_remove_this_resource_q) {
                    positiveButton(R.string.remove) {
                        project.deletePart(partIndexOffset + position)
                    }
                    cancelButton { }
                }.showCompat()
        } else
            onPartSelect(0, true)
    }

    fun duplicateSelectedPart() {
        if (currentPosition >= 0) {
            val position = currentPosition

            if (items.size > position && items[position].type != VideoPart.Type.ADD) {
                // The copy goes right after the original: position 2 gives a copy at position 3.
                // duplicate receives the original's project.parts index.
                add(position + 1, items[position].duplicate(project, partIndexOffset + currentPosition))
                return
            }
        }

        // Reached when nothing valid is selected; selects the first row.
        onPartSelect(0, true)
    }

    // --- Transformations ---

    fun onCrop(part: VideoPart) {
        if (part.isVideo) {
            // A video crop starts by extracting a frame on the background dispatcher, and the
            // progress dialog stays up while that runs.
            showProgress(R.string.loading)

            launchCatching(scope = lifecycleScope, dispatcher = backgroundDispatcher) {
                part.extractCropFrame()
            }
        } else if (part.isImage) {
            // The Crop action is offered for images only when their file exists, so the file is
            // non-null here.
            val uri = fileUri(part.file!!)
            val builder = CropImageActivity.Builder(uri)
            val options = builder.options
            options.allowRotation = false
            options.allowFlipping = false
            // Only the crop rectangle is wanted back, so no output image is written; rotation and
            // flipping are handled by their own actions.
            options.noOutputImage = true
            builder.setMinCropWindowSize(40, 40)
            // The picked area is measured against the image's source size, and an earlier crop
            // opens as the starting window.
            builder.setRequestedSizeWithOptions(part.sourceWidth, part.sourceHeight, CropImageView.RequestSizeOptions.RESIZE_INSIDE)
            builder.options.initialCropWindowRectangle = part.cropArea
            builder.setActivityTitle(resString(R.string.image).capitalizeFirst())

            // The request code is matched in onActivityResult, which stores the rectangle on the
            // selected part.
            startActivityForResult(builder.getIntent<CropImageActivity>(activity ?: return), 203)
        }
    }

    fun toggleFlipHorizontal(part: VideoPart) {
        // Each toggle below flips one flag, redraws the row, then saves the part to the project.
        part.flippedHorizontally = !part.flippedHorizontally
        updateItem(part)
        part.update(project)
    }

    fun toggleFlipVertical(part: VideoPart) {
        part.flippedVertically = !part.flippedVertically
        updateItem(part)
        part.update(project)
    }

    fun rotatePart(part: VideoPart, degrees: Int) {
        // Steps of ±90 are wrapped into 0..270: 0 − 90 gives -90, which becomes 270, and 270 + 90
        // gives 360, which becomes 0.
        part.rotation = part.rotation + degrees

        if (part.rotation < 0)
            part.rotation = 270
        else if (part.rotation > 270)
            part.rotation = 0

        updateItem(part)
        part.update(project)
    }

    fun toggleFitStretch(part: VideoPart) {
        part.fitStretch = !part.fitStretch
        updateItem(part)
        part.update(project)
    }

    fun onReverse(part: VideoPart) {
        // A part that is not reversed and has no URL is reversed without metadata. Otherwise
        // metadata is read from the source path when undoing a reversal, or from the URL when
        // reversing.
        if (!part.isReversed && part.url == null)
            reverseVideoPart(part, null)
        else {
            // One of these paths must be set; the non-null assertion throws otherwise.
            val path = (if (part.isReversed) part.sourcePath else part.url)!!

            VideoProvider.getMetadata(path, lifecycleScope) { metadata ->
                reverseVideoPart(part, metadata)
            }
        }
    }

    fun reverseVideoPart(part: VideoPart, metadata: VideoProvider.Companion.VideoMetadata?) {
        lifecycleScope.launchOnUi {
            // The reversal runs on the lifecycle UI scope, so it stops if the fragment is
            // destroyed.
            part.reverse(project, metadata)
        }
    }

    fun toggleLoop(part: VideoPart) {
        part.loop = !part.loop
        updateItem(part)
        part.update(project)
    }

    // --- Lifecycle ---

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 203 && resultCode == Activity.RESULT_OK) {
            // Ignored when the crop activity returns no result, no rectangle, or when nothing is
            // selected anymore.
            val result = CropImageActivity.getActivityResult(data) ?: return
            val rect = result.cropRect ?: return
            val part = items.getOrNull(currentPosition) ?: return

            // A crop covering the whole source is stored as no crop. For example, a 1920x1080
            // rectangle on a 1920x1080 source sets null.
            part.cropArea = if (rect.width() == part.sourceWidth && rect.height() == part.sourceHeight) null else rect

            // The actions are rebuilt first; then the row is redrawn and the part is saved.
            updateButtons(true) {
                updateItem(part)
                part.update(project)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        if (!isVideoOrder)
            // Only the vertical list refreshes its actions on resume, flagged so the receiver can
            // tell the refresh came from onResume.
            updateButtons(fromOnResume = true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The selection is saved as a list position; addPosition is saved only when it is a real
        // insert index.
        outState.putInt("index", currentPosition)

        if (addPosition > -1)
            outState.putInt(ADD_POSITION_KEY, addPosition)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A copy stored in preferences under the project id argument takes priority over the
        // provided project.
        val savedProject = usagePrefs.getJsonObject<VideoProject>(
            "prefsKeyVideoProjectForId_${arguments?.getString("argProjectId")}"
        )
        localProject = savedProject ?: project

        // Restored from saved state when present; otherwise the position argument, a parts index,
        // is converted to a list position.
        currentPosition = if (savedInstanceState != null && savedInstanceState.containsKey("index"))
            savedInstanceState.getInt("index")
        else
            argPosition() - partIndexOffset

        if (savedInstanceState != null && savedInstanceState.containsKey(ADD_POSITION_KEY))
            addPosition = savedInstanceState.getInt(ADD_POSITION_KEY)
    }

    // --- Drag-and-drop ---

    inner class DragAndDrop : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0) {
        /**
         * fromPosition holds the adapter position where the drag began and is set only on the
         * first onMove; toPosition holds the latest target. Both go back to -1 in clearView.
         */
        var fromPosition = -1
        var toPosition = -1

        override fun getDragDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            // Audio rows and add rows, which are not BaseViewHolder, cannot be dragged.
            return (viewHolder as? BaseViewHolder)?.takeIf { it !is DurationViewHolder }?.let {
                super.getDragDirs(recyclerView, viewHolder)
            } ?: 0
        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)

            // Enlarges the row while it is dragged; clearView scales it back.
            if (viewHolder != null && actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                viewHolder.itemView.animate()
                    .setDuration(100L)
                    .scaleX(1.2f)
                    .scaleY(1.2f)
            }
        }

        /**
         * Each step moves the row visually with moveItem; the project itself is changed only when
         * the drag ends in clearView.
         */
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            val fromPosition = viewHolder.adapterPosition
            val toPosition = target.adapterPosition

            if (this.fromPosition < 0)
                this.fromPosition = fromPosition

            // A row cannot be dropped onto an audio row or an add row.
            if ((viewHolder is BaseViewHolder) && (target is BaseViewHolder) && (viewHolder !is DurationViewHolder) && (target !is DurationViewHolder)) {
                this.toPosition = toPosition
                moveItem(fromPosition, toPosition)
                return true
            } else
                return false
        }

        /**
         * Swiping is disabled by the zero swipe directions, so this never acts.
         */
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) { }

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            var animateBack = true
            var error: Throwable? = null

            try {
                super.clearView(recyclerView, viewHolder)

                // Adapter positions are converted to list indices; -1 means not found.
                val oldPosition = getItemIndex(fromPosition)
                val newPosition = getItemIndex(toPosition)

                // Only a real move with both ends found is committed. A drag that ends where it
                // began just scales back.
                if (oldPosition != newPosition && oldPosition > -1 && newPosition > -1) {
                    animateBack = false
                    Analytics.track("Drag and drop video parts")

                    viewHolder.itemView.scaleX = 1f
                    viewHolder.itemView.scaleY = 1f

                    val segments = project.segments
                    // The linked segment is found after the part is removed but before it is
                    // reinserted, using its old project index and the segments captured before the
                    // move.
                    val part = project.parts.removeAt(partIndexOffset + oldPosition)
                    val indexOfSegment = part.indexOfLinkedSegment(project, VideoPart.TransitionLinking.NEAREST_PREFERRING_NEXT, partIndexOffset + oldPosition, segments)
                    project.parts.add(partIndexOffset + newPosition, part)

                    // Mirrors the move in the adapter's items so the rows match the project order.
                    items.add(newPosition, items.removeAt(oldPosition))

                    val firstIndex = min(oldPosition, newPosition)
                    val lastIndex = max(oldPosition, newPosition)
                    val selection = currentPosition
                    // The selection follows the moved row or shifts by one. For example, a move
                    // from 1 to 4 with the selection at 3 moves it to 2; a move from 4 to 1 with
                    // the selection at 2 moves it to 3.
                    val selectionToRestore: Int? = if (oldPosition == selection) {
                        currentPosition = newPosition
                        newPosition
                    } else if (firstIndex <= selection && selection <= lastIndex) {
                        currentPosition = selection + if (oldPosition > newPosition) 1 else -1
                        currentPosition
                    } else
                        null

                    // Redraws every row between the two ends so segment numbers and durations
                    // update; a move from 1 to 4 redraws 4 rows.
                    notifyItemRangeChanged(firstIndex, lastIndex - firstIndex + 1)
                    project.saveChanges(true)
                    // Broadcasts the new order with the old linked segment index, the moved part
                    // and whether it was a segment.
                    Event(
                        "cmdChangeVideoOrder",
                        index = indexOfSegment,
                        obj = project,
                        obj2 = part,
                        flag = part in segments
                    ).send()
                    // The segment update is tagged with this fragment's hash code as its caller
                    // id.
                    project.updateSegments(segments, callerId = hashCode().toString())

                    if (selectionToRestore != null)
                        // The selection is reapplied after a 10 ms delay instead of right away.
                        runDelayed(10L) {
                            onPartSelect(selectionToRestore)
                        }

                    animateBack = false
                }
            } catch (e: Throwable) {
                error = e

                // Cancellation is rethrown; any other error is logged and reported with a toast
                // after cleanup.
                if (e is CancellationException) throw e

                log(6, e)
            }

            if (error != null)
                toast(R.string.error)

            // Cleared in every case, so the next drag records a new start position.
            fromPosition = -1
            toPosition = -1

            if (animateBack)
                viewHolder.itemView.animate()
                    .setDuration(100L)
                    .scaleX(1f)
                    .scaleY(1f)
        }
    }

    // --- View holders ---

    /** Base for all part rows: selection state, segment number, duration and timeline marker. */
    open inner class BaseViewHolder(v: View) : ViewHolder(v) {
        /**
         * Views are looked up once on first use; lazy without locking works because holders are
         * used on the main thread.
         */
        private val selectedIcon by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.ivSelected) }
        private val selectionBox by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.vSelectionBox) }
        val segmentNumberText by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvSegmentNumber) }
        val durationText by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvDuration) }
        private val titleText by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvTitle) }
        /**
         * Not every row layout has an error view or a timeline, so these may be null.
         */
        val errorView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View?>(R.id.tvError) }
        val timeline by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View?>(R.id.vTimeline) }

        init {
            // The marker takes the theme's highlight colour when one is available.
            timeline?.let { view ->
                highlightColor(v.context)?.let { view.setBackgroundColor(it.toInt()) }
            }
        }

        /**
         * Shows the name of a missing file, as long as the holder is still at [position].
         */
        private suspend fun showFileName(position: Int, file: File) {
            // Stops if the holder has been rebound to another position; the existence check runs
            // off the main thread.
            if (position != dataPosition) return

            if (withContext(backgroundDispatcher) { !file.exists() }) {
                errorView?.visibility = View.VISIBLE
                titleText.text = file.name
            }
        }

        /** Moves the timeline marker to the current playback time once the row is laid out. */
        fun showTimelineOnLayout(item: VideoPart) {
            itemView.onLaidOutInRecycler {
                // The marker is placed by the played fraction of the part. For example,
                // segmentTime 1500 in a 3000 ms part on a 200 px wide row gives 100 px.
                timeline?.translationX = segmentTime.toFloat() / item.duration * width
            }
        }

        /** Sets the timeline's visibility; no-op if visibility is already at the target. */
        fun setTimelineVisible(visible: Boolean) {
            val timeline = timeline

            // Visibility changes only when it differs from the target.
            if (visible && timeline != null && timeline.visibility == View.GONE)
                timeline.visibility = View.VISIBLE
            else if (!visible && timeline != null && timeline.visibility == View.VISIBLE) {
                timeline.visibility = View.GONE
            }
        }

        override fun bind(position: Int, item: VideoPart) {
            val selected = isItemSelected(position)
            val file = item.file
            val segments = project.segments
            val indexOfSegment = segments.indexOf(item)
            // Only segments can be highlighted: the part must be in project.segments at the
            // playing index.
            val highlighted = indexOfSegment > -1 && indexOfSegment == highlightedSegment

            selectedIcon.visibility = if (selected) View.VISIBLE else View.GONE
            selectionBox.visibility = if (selected) View.VISIBLE else View.GONE
            // A missing file reference shows the error at once; an existing reference is checked
            // below.
            errorView?.visibility = if (file != null) View.GONE else View.VISIBLE
            segmentNumberText.visibility = if (item in segments) View.VISIBLE else View.GONE

            // The number counts only segments before this row. For example, rows [segment,
            // non-segment transition, segment] give the row at position 2 the number 2.
            val nonSegments = items.subList(0, position).count { it !in project.segments }
            segmentNumberText.text = formatInt(position - nonSegments + 1)

            // In the order strip, a segment shows the running total through itself against the
            // project's total.
            durationText.text = if (isVideoOrder && indexOfSegment > -1) {
                formatDuration(VideoPart.totalDuration(segments.subList(0, indexOfSegment + 1)), VideoPart.totalDuration(segments))
            } else if (isVideoOrder && !item.isTransition && !item.isAudio) {
                // Parts that are not segments show the elapsed time up to the preceding segment
                val previousSegment = try {
                    // Looks in project.parts before this row; a failing slice is logged and
                    // treated as no previous segment.
                    project.parts.subList(0, partIndexOffset + position).lastOrNull { it in segments }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    log(6, e)
                    null
                }

                // With no earlier segment, the elapsed time is zero.
                if (previousSegment != null)
                    formatDuration(VideoPart.totalDuration(segments.subList(0, segments.indexOf(previousSegment) + 1)), VideoPart.totalDuration(segments))
                else
                    formatDuration(0L)
            } else
                formatDuration(item.duration)

            // Types without a label leave the title empty.
            val labelRes = item.type.labelRes

            if (labelRes != null)
                titleText.setTextRes(labelRes)
            else
                titleText.text = null

            // The marker is placed only on the highlighted row and hidden on every other one.
            if (highlighted)
                showTimelineOnLayout(item)

            setTimelineVisible(highlighted)

            if (file != null)
                // The existence check runs off the main thread; its result is dropped if the
                // holder has since moved to another position.
                recycler?.scope?.launchOnUi {
                    val exists = withContext(backgroundDispatcher) { file.exists() }

                    if (adapterPosition == toAdapterPosition(position))
                        errorView?.visibility = if (exists) View.GONE else View.VISIBLE
                }
        }
    }

    inner class AddPartViewHolder(v: View) : ViewHolder(v) {
        private val iconView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.ivIcon) }
        private val titleView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvTitle) }

        /**
         * Defaults to VIDEO until bind picks a type.
         */
        var type = VideoPart.Type.VIDEO

        init {
            v.setOnClickListener {
                onPartAdd(type)
            }
        }

        override fun bind(position: Int, item: VideoPart) {
            // Add rows come after the parts, and how far past the end a row sits picks the type
            // ordinal. For example, with 5 parts and offset 0, position 5 gives ordinal 0 and
            // position 6 gives ordinal 1; an out-of-range ordinal keeps the previous type.
            type = VideoPart.Type.values().getOrNull(partIndexOffset + position - project.parts.size) ?: type
            itemView.contentDescription = type.contentDescription

            iconView.setImageRes(type.iconRes)
            titleView.setTextRes(type.titleRes)
        }
    }

    inner class AddAudioViewHolder(v: View) : ViewHolder(v, false) {
        init {
            // This row is fixed to audio, so everything is set once here and bind does nothing.
            val type = VideoPart.Type.AUDIO
            v.contentDescription = type.contentDescription
            v.findViewById<ImageView>(R.id.ivIcon).setImageResource(type.iconRes)
            v.findViewById<TextView>(R.id.tvTitle).setText(type.titleRes)

            v.setOnClickListener {
                onPartAdd(type)
            }
        }

        override fun bind(position: Int, item: VideoPart) { }
    }

    inner class AddVideoPartViewHolder(v: View) : ViewHolder(v, false) {
        init {
            editor.button.addVideoPart.set(v)

            v.setOnClickListener {
                // Marks the request as coming from the add row, so cmdExecuteAction inserts at -1
                // instead of after the selection.
                insertAfterSelection = false

                toolbarActivity?.let { toolbarActivity ->
                    val fragment = DialogScreen.VIDEO_PART_OPTIONS.create()
                    fragment.withArguments("argEditing" to true)
                    fragment.setCallerId(hashCode().toLong())
                    toolbarActivity.showDialog(fragment)
                }
            }
        }

        override fun bind(position: Int, item: VideoPart) { }
    }

    inner class TransitionViewHolder(v: View) : BaseViewHolder(v) {
        private val boxView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View?>(R.id.flBox) }
        private val iconView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.ivIcon) }

        override fun bind(position: Int, item: VideoPart) {
            super.bind(position, item)

            // The fill colour falls back to black when it is absent or cannot be parsed.
            val color = item.fillColor?.let { parseColorOrNull(it, 6) } ?: Color.BLACK
            val background = (boxView ?: itemView).background

            if (background != null) {
                // The surrounding colour comes from the window background for the default
                // background resource, otherwise from the configured colour.
                val surroundingColor = if (this@VideoParts.backgroundColor == R.color.background)
                    windowBackgroundColor(this@VideoParts)
                else
                    resolveColor(itemView.context, this@VideoParts.backgroundColor)

                background.tintFill(color, surroundingColor, itemView.context)
            }

            // White icons on dark fills, black on light fills.
            iconView.tint = if (!isLightColor(color)) Color.WHITE else Color.BLACK
            iconView.setImageRes(item.type.iconRes)
        }
    }

    /** Audio row: shows the start and end time of the part instead of its segment number. */
    inner class DurationViewHolder(v: View) : BaseViewHolder(v) {
        @SuppressLint("SetTextI18n")
        override fun bind(position: Int, item: VideoPart) {
            super.bind(position, item)

            val duration = item.duration
            // Looping audio runs until the end of all segments; otherwise it ends at its start
            // plus its played length.
            val end = if (item.loop) VideoPart.totalDuration(project.segments) else duration + item.positionTime

            // Shows start–end times. For example, positionTime 2000 with a duration of 5000 shows
            // 2000–7000 formatted as timestamps.
            segmentNumberText.text = formatTimestamp(item.positionTime) + "-" + formatTimestamp(end)
            segmentNumberText.visibility = View.VISIBLE
        }
    }

    inner class VideoOrImageViewHolder(v: View) : BaseViewHolder(v) {
        internal val previewView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.ivPreview) }

        private suspend fun existingFile(file: File) = file.run { withContext(backgroundDispatcher) { exists() } }

        init {
            // Only the first holder created after the flag is set shows the reorder hint, once it
            // has been laid out.
            if (showShowcase) {
                showShowcase = false

                v.onLaidOutInRecycler {
                    presentShowcase(
                        showcaseTarget(this, R.string.long_press_and_drag_a_segment_to_change_the_order),
                        R.string.prefsShowcaseVideoOrder,
                        dismissOnTargetClick = true,
                        dismissOnOutsideClick = true
                    )
                }
            }
        }

        override fun bind(position: Int, item: VideoPart) {
            super.bind(position, item)

            // Clears any colour filter left over from an earlier bind of this recycled view.
            previewView.clearColorFilter()

            recycler?.scope?.launchOnUi {
                // The file is resolved off the main thread. A missing file leaves a null URI,
                // which clears the preview, and the result is applied only if the holder is still
                // at this position.
                val file = withContext(backgroundDispatcher) { item.file?.takeIf { it.exists() } }

                if (adapterPosition == toAdapterPosition(position))
                    previewView.setImageURI(file?.let { fileUri(it) })
            }
        }
    }
}
