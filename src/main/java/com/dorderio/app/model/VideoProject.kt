/*
 * A video-editing project is stored as JSON in usagePreferences: each project under
 * "prefsKeyVideoProjectForId_<id>", plus an ordered JSON list of ids under "prefsKeyVideoProjects"
 * that saves can reorder to put a project first. The companion loads, creates and prunes these
 * entries, and each instance holds an ordered list of parts from which the playable segments, the
 * output size and the assembled file location are derived. Methods that change the parts save the
 * project and then post Events, mostly through updateSegments, which compares the playable parts
 * before and after the change. Part creation runs in doAsync on ioContext, and callbacks are
 * handed to uiThread.
 */
package com.dorderio.app.model

import android.app.Activity
import android.content.Context
import android.os.Environment
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.MediaHelper
import com.dorderio.app.utilities.VideoRenderWorker
import com.dorderio.app.utilities.getProductName
import com.dorderio.app.utilities.test.projects
import com.dorderio.app.utilities.updateVideoProjectShortcut
import com.dorderio.app.utilities.usagePreferences
import com.dorderio.app.widget.VideoAction.VideoActionHost
import com.dorderio.businesscards.R
import com.dorderio.core.base.edit2
import com.dorderio.core.base.getString
import com.dorderio.core.base.getStringSet
import com.dorderio.core.base.gson
import com.dorderio.core.base.remove2
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.base.getStorageDir
import com.dorderio.core.util.ImageProvider
import com.dorderio.core.util.VideoProvider
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.cancelButton
import com.dorderio.core.util.defaultContext
import com.dorderio.core.util.doAsync
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.ioContext
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.logException
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.scope
import com.dorderio.core.util.shareFile
import com.dorderio.core.util.showDialog
import com.dorderio.core.util.toJson
import com.dorderio.core.util.uiContext
import com.dorderio.core.util.uiThread
import com.google.android.gms.common.annotation.KeepName
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.ceil
import kotlin.math.min
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import org.json.JSONArray

/**
 * equals and hashCode use only id, so two separately loaded copies of the same project compare
 * equal. The id defaults to a random UUID and is also the starting title.
 */
class VideoProject(@KeepName val id: String = UUID.randomUUID().toString()) : MediaItem {

    companion object {
        var lastError: Throwable? = null

        /**
         * Reads the id list, migrating the older string-set form to JSON if needed, then decodes
         * each project's stored JSON. Ids whose data is missing, "{}" or undecodable are skipped,
         * so the result can be shorter than the id list.
         */
        fun loadProjects(): MutableList<VideoProject> {
            val preferences = usagePreferences
            var projectIds: List<String>? = try {
                val typeToken = object : TypeToken<List<String>>() {}
                // The "[]" default makes a missing key decode to an empty list, and a null decode
                // falls back to an empty list too. Any read or parse failure lands in the catch
                // below and leaves null, which triggers the migration path.
                preferences.getString("prefsKeyVideoProjects", "[]")!!.fromJson(typeToken) ?: "[]".fromJson(typeToken)!!
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the generic catch below does not swallow coroutine
                // cancellation.
                throw e
            } catch (e: Throwable) {
                logThrowable(6, e)
                null
            }

            // Older versions stored the ids as a string set
            if (projectIds == null) {
                // The old string set is rewritten under the same key as a JSON array, so later
                // loads take the first path; the set's iteration order becomes the stored order.
                projectIds = try {
                    preferences.getStringSet("prefsKeyVideoProjects").toList().also { ids ->
                        preferences.edit2().putString(
                            "prefsKeyVideoProjects",
                            gson.toJson(ids, object : TypeToken<List<String>>() {}.type)
                        ).apply()
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    // If the old format cannot be read either, the list key is removed and nothing
                    // loads; the per-project entries stay in preferences.
                    logException(Exception("Unable to read video projects list: " + preferences.getString("prefsKeyVideoProjects"), e))
                    preferences.remove2("prefsKeyVideoProjects")
                    emptyList()
                }
            }

            val result = ArrayList<VideoProject>()

            // Both branches above leave projectIds non-null here.
            for (id in projectIds!!) {
                val key = "prefsKeyVideoProjectForId_$id"
                var project: VideoProject? = null

                try {
                    val json = preferences.getString(key, null)
                    // A stored "{}" is treated the same as no data at all.
                    if (json != null && json != "{}")
                        project = json.fromJson(object : TypeToken<VideoProject>() {})
                } catch (e: Throwable) {
                    // The try is per id, so one corrupt project does not stop the others from
                    // loading.
                    if (e is CancellationException)
                        throw e

                    logThrowable(6, e)
                }

                if (project != null)
                    result.add(project)
            }

            return result
        }

        /**
         * Runs on ioContext because the title setter reads every stored project. The extension is
         * set before the title because the setter builds the candidate file name from
         * assembledFileExtension.
         */
        suspend fun create(
            context: Context,
            name: String,
            extension: String = VideoRenderWorker.formatExtensions.values.first()
        ): VideoProject = withContext(ioContext) {
            VideoProject().apply {
                assembledFileExtension = extension
                title = name
                saveToPreferences(moveToTop = true)
                saveAsLastEdited(context)
            }
        }

        /**
         * Names the project after the file in uri and then adds that file as its first part. The
         * callback gets the project only when a part was created; on failure the project stays
         * saved with no parts, and the callback receives null plus the error.
         */
        fun create(
            context: Context,
            uri: String,
            fromImage: Boolean = false,
            fromGif: Boolean = false,
            name: String? = null,
            onHeavyProcessing: ((Call) -> Unit)? = null,
            callback: (VideoProject?, Throwable?) -> Unit
        ) {
            context.scope.launch(defaultContext) {
                // The path and extension are stripped, e.g. "/sdcard/Movies/clip.mp4" gives
                // "clip"; a name with no separator or dot is kept whole.
                val project = create(context, name ?: uri.substringAfterLast(File.separator).substringBeforeLast('.'))
                project.addVideoOrImage(context, uri, fromImage, fromGif, onHeavyProcessing = onHeavyProcessing) { part, error ->
                    callback(project.takeIf { part != null }, error)
                }
            }
        }

        /**
         * A new project from the file at [path]: a video, or an image for a slideshow, or a GIF for a
         * slideshow of videos only. [onDownloading] gets the download while a remote file loads.
         */
        fun createFromUri(
            context: Context,
            path: String,
            isSlideshow: Boolean,
            isVideoOnly: Boolean,
            onDownloading: (Call?) -> Unit,
            onDone: (VideoProject?, Throwable?) -> Unit
        ) = create(
            context,
            path,
            fromImage = isSlideshow && !isVideoOnly,
            fromGif = isSlideshow && isVideoOnly,
            onHeavyProcessing = onDownloading,
            callback = onDone
        )

        /**
         * A new blank project for a sticker: the sticker itself is added in the editor, which
         * the project opens in.
         */
        suspend fun createFromSticker(context: Context): VideoProject = createBlank(context)

        /**
         * Drops the ids in the stored project list whose project data is gone, so the list holds
         * only projects that can load. A list in the old format is left to [loadProjects].
         */
        fun cleanUp() {
            val preferences = usagePreferences
            val typeToken = object : TypeToken<MutableList<String>>() {}
            val ids = try {
                // A null decode or any read failure, such as the value still being in the older
                // string-set form, returns without changes.
                preferences.getString("prefsKeyVideoProjects", "[]")!!.fromJson(typeToken) ?: return
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                return
            }
            // Uses the same rule as loadProjects: a missing value or "{}" means the project is
            // gone.
            val removed = ids.removeAll { id ->
                preferences.getString("prefsKeyVideoProjectForId_$id", null).let { it == null || it == "{}" }
            }
            // Preferences are written only when at least one id was dropped.
            if (removed)
                preferences.edit2().putString("prefsKeyVideoProjects", gson.toJson(ids, typeToken.type)).apply()
        }

        /**
         * Saves the project from createBlankProject on ioContext, moves its id to the front of the
         * list and records it as last edited.
         */
        suspend fun createBlank(context: Context): VideoProject = withContext(ioContext) {
            createBlankProject(context).apply {
                saveToPreferences(moveToTop = true)
                saveAsLastEdited(context)
            }
        }

        fun createBlank(context: Context, callback: (VideoProject) -> Unit) {
            // Runs the suspend createBlank in context.scope and passes the result to callback from
            // inside that coroutine.
            context.scope.launchSafely {
                callback(createBlank(context))
            }
        }

        /**
         * With no project, updateVideoProjectShortcut receives null; delete calls it that way when
         * the removed project was the last edited one.
         */
        fun updateLauncherShortcut(context: Context, project: VideoProject? = null) {
            doAsync {
                context.updateVideoProjectShortcut(project)
            }
        }

        suspend fun getVideosFolder(context: Context, extension: String?): File {
            // The comparison ignores case and is false for a null extension, so GIFs go under the
            // Pictures storage dir and everything else goes to the movies directory.
            val folder = if (extension.equals("gif", true)) {
                getStorageDir(context, Environment.DIRECTORY_PICTURES)
            } else {
                VideoProvider.getMoviesDirectory(context)
            }

            // Both roots get a "<product>_Videos" subfolder, created if missing; the result of
            // mkdirs is not checked.
            return File(folder, "${getProductName()}_Videos").apply { mkdirs() }
        }
    }

    /**
     * original holds the size measured from the segments, and optimized holds the output size that
     * applySizeFromSegments derives from it. Both Size objects are changed in place.
     */
    data class DefaultSize(val optimized: Size = Size(0f, 0f), val original: Size = Size(0f, 0f))

    @Transient
    override var count: Int? = null

    @Transient
    override var asset: OurAd? = null

    override var duration: Long = 0L

    /** A video project lives on the device and has no address of its own: its name, as the project makers set it, is its [title]. */
    override var url: String
        get() = title
        set(value) { title = value }

    /**
     * The output format of the assembled file. getSupportedSizes throws while it is null, and the
     * title setter puts it into the file name it checks for clashes.
     */
    @KeepName
    internal var assembledFileExtension: String? = null

    /**
     * A custom output height; null means the optimized default is used (see resolveSize and
     * setSize).
     */
    @KeepName
    private var height: Int? = null

    /**
     * Reads as 90 while unset; canShareOriginalVideo requires at least 90.
     */
    @KeepName
    var quality: Int? = null
        get() = field ?: 90

    /**
     * A custom output width; null means the optimized default is used.
     */
    @KeepName
    private var width: Int? = null

    /**
     * The title of the project, without any path separators.
     */
    @KeepName
    override var title: String = id
        get() = field.replace(File.separator, "")
        set(value) {
            // The title must not match another project, nor may the assembled file name match a part's file of another project
            val projects = loadProjects()
            // This project is excluded so that its own saved title and parts do not count as a
            // clash.
            projects.removeAll { it.id == id }

            var title = value
            var i = 0
            var assembledFilename = "$title.$assembledFileExtension"

            // Appends -1, -2 and so on to the requested value until no other project has that
            // title or a part file with the candidate name; e.g. if "Trip" is taken and "Trip-1"
            // is free, the result is "Trip-1". With no other projects, the body runs once and
            // breaks.
            do {
                if (projects.any { project ->
                        project.title == title || project.parts.any {
                            it.originalPath?.substringAfterLast(File.separator) == assembledFilename
                        }
                    }
                ) {
                    i++
                    title = "$value-$i"
                    assembledFilename = "$title.$assembledFileExtension"
                } else {
                    break
                }
            } while (projects.isNotEmpty())

            // The value is stored as built, and the getter strips separators when it is read.
            field = title
        }

    /**
     * Gson may leave this null or fill it with a list that isn't safe to modify while iterating.
     */
    @KeepName
    var parts: MutableList<VideoPart> = CopyOnWriteArrayList()
        get() {
            // Read as nullable because deserialization can put null here despite the declared
            // type.
            val current: List<VideoPart>? = field
            if (current == null)
                field = CopyOnWriteArrayList()
            else if (current !is CopyOnWriteArrayList)
                // Iterators over a CopyOnWriteArrayList work on a snapshot, so loops over parts
                // keep going even when parts are added or removed meanwhile.
                field = CopyOnWriteArrayList(current)

            return field
        }

    /**
     * Compared with the assembled file's time in assembledVideoFileIsUpToDateWithChanges.
     * saveToPreferences refreshes it when content changed, and markDirty refreshes it directly.
     */
    @KeepName
    var lastModifiedMs: Long = System.currentTimeMillis()

    /** The title a new project starts with: its id, until the user names it. */
    val defaultTitle: String
        get() = id

    /** The id of the folder that holds the project; 0 while it is in no folder. */
    @KeepName
    var version: Long = 0

    /** The stored content of the project's thumbnail, or null while it has none. */
    @KeepName
    var thumbnailContent: String? = null

    /**
     * Shared objects that getSize fills in place and returns, so every caller gets the same
     * instance and it changes on the next call.
     */
    @Transient
    var defaultSize = Size(0f, 0f)

    /**
     * Shared object that getDefaultSize fills in place and returns, with the same sharing as
     * defaultSize.
     */
    @Transient
    var defaultSizes = DefaultSize()

    /**
     * The same serialized form that saveToPreferences stores.
     */
    val json: String
        get() = toJson()

    /**
     * The match is case-sensitive, and a null extension counts as not GIF.
     */
    fun isNotGif(extension: String? = assembledFileExtension): Boolean = extension != "gif"

    fun isGif(extension: String? = assembledFileExtension): Boolean = extension == "gif"

    fun getExtensionColor(extension: String? = assembledFileExtension): Int = if (extension == "gif") 0 else -16777216

    /**
     * Saves first, then posts cmdUpdateVideoProject with this project; data carries
     * updateEditorVideoSize and flag carries moveToTop.
     */
    fun notifyUpdated(moveToTop: Boolean = false, updatedContent: Boolean = true, updateEditorVideoSize: Boolean = false) {
        saveToPreferences(moveToTop, updatedContent)
        Event("cmdUpdateVideoProject", obj = this, data = updateEditorVideoSize, flag = moveToTop).post()
    }

    /**
     * Gives "<title>.<extension>" in the folder chosen by getVideosFolder; the folder is created,
     * but the file is not.
     */
    suspend fun getAssembledVideoFile(context: Context, extension: String? = assembledFileExtension): File =
        withContext(ioContext) {
            File(getVideosFolder(context, extension), "$title.$extension")
        }

    /**
     * @param originalSegments The segments before the change, used to find the removed ones.
     * @param segments The segments after the change, used to find the added ones.
     * @param addedSegment The editor seeks to this segment if it was added.
     * @param callerId Optional identifier passed along with the events.
     */
    fun updateSegments(
        originalSegments: List<VideoPart>,
        segments: List<VideoPart> = getPlayableParts(),
        addedSegment: VideoPart? = null,
        callerId: String? = null
    ) {
        // Parts are matched with VideoPart equality in both directions.
        val deletedParts = originalSegments.filter { it !in segments }

        // Deleted parts are posted from last to first with indices taken from originalSegments, so
        // removing them in that order leaves the earlier indices valid.
        for (i in deletedParts.indices.reversed()) {
            val part = deletedParts[i]
            val seekTo = part.segmentIndex(this, VideoPart.TransitionLinking.NONE, segments = originalSegments)
            Event("cmdDeleteVideoPart", number = seekTo, id = callerId, item = this, data = part, flag = true).post()
        }

        // Added parts get indices in the new segments. When a part equals addedSegment and its
        // index is found, cmdSeekToSegmentOnAdd is posted before its cmdAddVideoPart.
        for (part in segments.filter { it !in originalSegments }) {
            if (part == addedSegment) {
                val newIndex = part.segmentIndex(this, segments = segments)
                if (newIndex > -1)
                    Event("cmdSeekToSegmentOnAdd", number = newIndex, item = this).post()
            }
            val seekTo = part.segmentIndex(this, VideoPart.TransitionLinking.NONE, segments = segments)
            Event("cmdAddVideoPart", number = seekTo, id = callerId, item = this, data = part, flag = part in segments).post()
        }
    }

    suspend fun assembledVideoFileIsUpToDateWithChanges(context: Context, extension: String? = assembledFileExtension): Boolean =
        withContext(ioContext) {
            val file = getAssembledVideoFile(context, extension)
            // Up to date requires that the file exists, that lastModifiedMs is positive, and that
            // the file time is at least lastModifiedMs rounded down to the whole second, since
            // file times may only have second precision; e.g. 12_345 accepts a file time of
            // 12_000.
            file.exists() && file.lastModified() >= lastModifiedMs - lastModifiedMs % 1000L && lastModifiedMs > 0L
        }

    fun createDeleteDialog(activity: Activity): AlertDialog? =
        activity.alertCompat(R.string.project_deletion_is_permanent_are_you_sure_q, R.string.delete_project_q) {
            // Only the delete button removes the project; cancel just closes the dialog.
            positiveButton(R.string.action_delete) { delete(activity) }
            cancelButton { }
        }.showDialog(projects.button.delete.key)

    fun createAudio(
        context: Context,
        uri: String,
        onHeavyProcessing: ((Call) -> Unit)? = null,
        callback: suspend AsyncContext<Context>.(VideoPart?, Throwable?) -> Unit
    ) {
        // Builds the part on ioContext and passes either the part or the error to callback in the
        // same block. Cancellation is rethrown, so callback does not run in that case.
        context.doAsync(scope = context.scope, dispatcher = ioContext) {
            var part: VideoPart? = null
            var error: Throwable? = null
            try {
                part = VideoPart.createAudio(uri, onHeavyProcessing)
            } catch (e: Throwable) {
                if (e is CancellationException)
                    throw e

                error = e
            }
            callback(this, part, error)
        }
    }

    fun createVideoOrImage(
        context: Context,
        uri: String,
        image: Boolean = false,
        fromGif: Boolean = false,
        onHeavyProcessing: ((Call) -> Unit)? = null,
        callback: suspend AsyncContext<Context>.(VideoPart?, Throwable?) -> Unit
    ) {
        // Same pattern as createAudio, with the video or image options passed through to
        // VideoPart.createVideoOrImage.
        context.doAsync(scope = context.scope, dispatcher = ioContext) {
            var part: VideoPart? = null
            var error: Throwable? = null
            try {
                part = VideoPart.createVideoOrImage(uri, image, fromGif, onHeavyProcessing)
            } catch (e: Throwable) {
                if (e is CancellationException)
                    throw e

                error = e
            }
            callback(this, part, error)
        }
    }

    fun delete(context: Context) {
        // Storage cleanup runs asynchronously, while the delete event and the shortcut update
        // below run immediately, before the files are gone.
        doAsync(dispatcher = ioContext) {
            usagePreferences.remove2("prefsKeyVideoProjectForId_$id")

            val preferences = usagePreferences
            val typeToken = object : TypeToken<MutableList<String>>() {}
            val projectIds = preferences.getString("prefsKeyVideoProjects", "[]")!!.fromJson(typeToken)
                ?: "[]".fromJson(typeToken)!!
            projectIds.remove(id)
            preferences.edit2().putString(
                "prefsKeyVideoProjects",
                gson.toJson(projectIds, object : TypeToken<MutableList<String>>() {}.type)
            ).apply()

            // Clears the stored sticker elements for this id.
            setStickerData(null)

            // toSet() drops repeated extensions, so each possible assembled file is deleted once.
            for (extension in VideoRenderWorker.formatExtensions.values.toSet())
                getAssembledVideoFile(context, extension).delete()

            // Preview files are removed. A part's path file is removed only when it differs from
            // originalPath, so the source file itself is kept.
            for (part in parts) {
                if (part.previewPath != null)
                    File(part.previewPath!!).delete()
                if (part.originalPath != null && part.originalPath != part.path)
                    File(part.path!!).delete()
            }
        }

        Event("cmdDeleteVideoProject", id).post()

        // If this was the last edited project, the shortcut is rebuilt with no project.
        if (id == usagePreferences.getString("prefsKeyLastEditedProject"))
            updateLauncherShortcut(context)
    }

    /**
     * Deletes the part at the given position and updates the list of segments.
     *
     * @return the deleted part, or null if there was no part at that position.
     */
    fun deletePart(position: Int): VideoPart? {
        val part = parts.getOrNull(position)
        if (part == null) {
            logException(Exception("Trying to access out of bounds video part, position $position for video with only ${parts.size} parts"))
            return null
        }

        // Standalone parts are not among the segments, so no snapshot is needed and the list
        // position itself is the event index.
        val initialParts: List<VideoPart> = if (part.isStandalone) ArrayList() else getPlayableParts()
        val index = if (part.isStandalone)
            position
        else
            part.segmentIndex(this, VideoPart.TransitionLinking.NEAREST_PREFERRING_NEXT, position, initialParts)

        // The part is removed and saved before any events are posted, so listeners see the new
        // list.
        parts.removeAt(position)
        saveToPreferences(moveToTop = true)

        if (!part.isStandalone)
            updateSegments(initialParts)

        // A part that was not a playable segment (standalone, or e.g. a fade that was not
        // playable) gets no event from updateSegments, so one is posted here with the index
        // computed above.
        if (part !in initialParts)
            Event("cmdDeleteVideoPart", number = index, item = this, data = part).post()

        // The part's files are deleted in the background after it is already gone from the list.
        doAsync(dispatcher = defaultContext) {
            part.previewPath?.let { File(it).delete() }
            if (part.originalPath != null && part.originalPath != part.path)
                part.path?.let { File(it).delete() }
        }

        return part
    }

    fun getDefaultSize(): DefaultSize {
        // The cast lets a null check compile against the non-null declared type.
        if ((defaultSizes as DefaultSize?) == null)
            defaultSizes = DefaultSize()

        // Fills and returns the shared defaultSizes object, so earlier results change when this is
        // called again.
        return applySizeFromSegments(defaultSize = defaultSizes)
    }

    /**
     * Sets the original size from the given segments, or from all video and image parts if there are none,
     * and derives the optimized output size from it.
     */
    fun applySizeFromSegments(
        videoAndImageSegments: List<VideoPart> = getVideoAndImageParts(),
        defaultSize: DefaultSize = DefaultSize()
    ): DefaultSize {
        // When the given list is empty, this falls back to every video and image part, including
        // parts that have no path.
        defaultSize.original.width = VideoPart.segmentsWidth(videoAndImageSegments.ifEmpty {
            parts.filter { it.isVideo || it.isImage }
        })

        defaultSize.original.height = VideoPart.segmentsHeight(videoAndImageSegments.ifEmpty {
            parts.filter { it.isVideo || it.isImage }
        })

        // When the format has a fixed size list, the last listed size whose height fits within the
        // original is chosen, otherwise the first; e.g. with heights 480, 720, 1080, an original
        // height of 900 gives 720 and 300 gives 480.
        getSupportedSizes()?.let { supportedSizes ->
            (supportedSizes.lastOrNull { it.height <= defaultSize.original.height } ?: supportedSizes.first()).let { finalSupportedSize ->
                defaultSize.optimized.width = finalSupportedSize.width
                defaultSize.optimized.height = finalSupportedSize.height
            }

            return defaultSize
        }

        // The limit applied to the shorter side: 480 for GIF, 1080 otherwise.
        val ensureOptimizedSize = if (isGif()) {
            480f
        } else {
            1080f
        }

        // An original whose shorter side is already within the limit is kept unchanged.
        val isSmallOriginalVideo = min(defaultSize.original.width, defaultSize.original.height) <= ensureOptimizedSize
        val isWidthMuchLargerThanHeight = defaultSize.original.width > defaultSize.original.height

        // Example: a 3840x2160 non-GIF is landscape, so width = 3840*1080/2160 = 1920 and height =
        // min(2160, 1080) = 1080. A 1440x2560 portrait gives width = min(1440, 1080) = 1080 and
        // height = 2560*1080/1440 = 1920.
        defaultSize.optimized.width = when {
                                          isSmallOriginalVideo -> defaultSize.original.width
                                          isWidthMuchLargerThanHeight -> defaultSize.original.width * ensureOptimizedSize / defaultSize.original.height
                                          else -> min(defaultSize.original.width, ensureOptimizedSize)
                                      }

        defaultSize.optimized.height = when {
                                           isSmallOriginalVideo -> defaultSize.original.height
                                           !isWidthMuchLargerThanHeight -> defaultSize.original.height * ensureOptimizedSize / defaultSize.original.width
                                           else -> min(defaultSize.original.height, ensureOptimizedSize)
                                       }

        return defaultSize
    }

    /**
     * Sticker elements are kept by StickerElements, keyed by this project's id.
     */
    fun getStickerElements(): List<EditorElement> = StickerElements.elementsFromJson(id, null)

    fun getStickerData(): String? = StickerElements.getSavedElementsJson(id)

    fun setStickerData(value: String?) {
        StickerElements.saveElementsJson(id, value)
    }

    /**
     * Prefers the first video or image with a path; otherwise takes the first part that counts as
     * playable, such as a blank.
     */
    fun getFirstPlayablePart(): VideoPart? =
        parts.firstOrNull { (it.isVideo || it.isImage) && it.path != null }
            ?: getPlayableParts().let { playableParts -> parts.firstOrNull { it in playableParts } }

    fun hasHeight(): Boolean = height != null

    fun hasWidth(): Boolean = width != null

    /**
     * Collects the transitions around the part at [partIndex] that link to the segment at [segmentIndex].
     */
    fun checkSegmentIndices(
        resultPreceding: MutableList<VideoPart>,
        resultFollowing: MutableList<VideoPart>,
        segmentIndex: Int,
        segments: List<VideoPart> = getPlayableParts(),
        partIndex: Int = parts.indexOf(segments[segmentIndex])
    ) {
        // Both result lists are cleared first and stay empty when either index is out of range.
        resultPreceding.clear()
        resultFollowing.clear()

        if (partIndex in parts.indices && segmentIndex in segments.indices) {
            // The search window is the parts strictly between the neighbouring segments; e.g.
            // neighbours at part indices 2 and 6 around partIndex 4 give fromIndex 3 and toIndex
            // 6, so part 3 is checked as preceding and part 5 as following.
            val fromIndex = if (segmentIndex > 0) parts.indexOf(segments[segmentIndex - 1]) + 1 else 0
            val toIndex = if (segmentIndex < segments.lastIndex) parts.indexOf(segments[segmentIndex + 1]) else parts.size

            // Preceding parts are non-empty transitions before the part that link forward (NEXT)
            // to this segment.
            if (partIndex > fromIndex) {
                parts.subList(fromIndex, partIndex).filterTo(resultPreceding) {
                    it.isTransition && it.trimmedDurationMs > 0L &&
                        it.segmentIndex(this, VideoPart.TransitionLinking.NEXT, segments = segments) == segmentIndex
                }
            }

            // Following parts are non-empty transitions after the part that link back (PREVIOUS)
            // to this segment.
            if (partIndex < parts.lastIndex) {
                val followingStart = partIndex + 1
                if (followingStart < toIndex) {
                    parts.subList(followingStart, toIndex).filterTo(resultFollowing) {
                        it.isTransition && (it.trimmedDurationMs > 0L &&
                            it.segmentIndex(this, VideoPart.TransitionLinking.PREVIOUS, segments = segments) == segmentIndex)
                    }
                }
            }
        }
    }

    override fun equals(other: Any?): Boolean = this === other || id == (other as? VideoProject)?.id

    override fun hashCode(): Int = id.hashCode()

    /**
     * Video and image parts need a path, blanks always count, and every type not listed is never
     * playable.
     */
    fun getPlayableParts(): List<VideoPart> = parts.filterIndexed { i, part ->
        when (part.type) {
            VideoPart.Type.VIDEO,
            VideoPart.Type.IMAGE -> part.path != null
            // A blank part can be played anywhere
            VideoPart.Type.BLANK -> true
            // A fade can be played only when between 2 other parts of their same type
            VideoPart.Type.FADE -> {
                // A fade needs a positive duration and neighbours that are either absent or also
                // fades; e.g. in video, fade, video the fade is not playable.
                val previous = parts.getOrNull(i - 1)
                val next = parts.getOrNull(i + 1)

                part.trimmedDurationMs > 0L && part.type == VideoPart.Type.FADE &&
                    (previous == null || previous.type == part.type) && (next == null || next.type == part.type)
            }
            else -> false
        }
    }

    fun getSize(): Size {
        if ((defaultSize as Size?) == null)
            defaultSize = Size(0f, 0f)

        // Fills and returns the shared defaultSize object.
        return resolveSize(size = defaultSize)
    }

    /**
     * Applies the custom width and height, if any, or the optimized default size to [size].
     */
    fun resolveSize(defaultSize: DefaultSize = getDefaultSize(), size: Size = Size(0f, 0f)): Size {
        // Custom width and height each override the optimized default separately, per axis.
        size.width = width?.toFloat() ?: defaultSize.optimized.width
        size.height = height?.toFloat() ?: defaultSize.optimized.height

        // A fixed size list overrides even custom sizes and is matched by height, as in
        // applySizeFromSegments.
        getSupportedSizes()?.let { supportedSizes ->
            (supportedSizes.lastOrNull { it.height <= size.height } ?: supportedSizes.first()).let { finalSupportedSize ->
                size.width  = finalSupportedSize.width
                size.height = finalSupportedSize.height
            }
            return size
        }

        // With only one custom side, the other default side is scaled by the same factor; e.g. an
        // optimized size of 1920x1080 with a custom width of 960 gives height 1080*960/1920 = 540.
        if (hasWidth() && !hasHeight())
            size.height *= size.width / defaultSize.optimized.width
        else if (hasHeight() && !hasWidth())
            size.width *= size.height / defaultSize.optimized.height

        return size
    }

    /**
     * This throws if assembledFileExtension was never set.
     */
    fun getSupportedSizes(): List<Size>? = VideoRenderWorker.supportedSizes[assembledFileExtension!!]

    /**
     * Unlike the fallback in applySizeFromSegments, this requires a path.
     */
    fun getVideoAndImageParts(): List<VideoPart> = parts.filter { (it.isVideo || it.isImage) && it.path != null }

    /**
     * Whether the project is a single unmodified video that doesn't need to be rendered.
     */
    internal fun canShareOriginalVideo(): Boolean {
        // Exactly one part in total, so there are no audio, transition or blank parts.
        if (parts.size == 1) {
            val part = getFirstPlayablePart()
            // The video must play unchanged: normal speed and volume, no rotation, crop or
            // reverse, and untrimmed from 0.
            if (part != null && part.isVideo && part.speed == 1f && part.volume == 1f && part.rotation == 0 &&
                part.crop == null && !part.isReversed && part.crop == null && part.trimmedDurationMs == part.durationMs &&
                part.startMs == 0L && part.path != null
            ) {
                // Reads the file's metadata and stores the codec on the part as a side effect.
                val info = VideoProvider.getMetadata(part.path!!)
                if (info != null) {
                    part.codec = info.codec
                    // Excludes codecs starting with "mpeg" or "hevc", sticker data other than an
                    // empty JSON array "[]", custom sizes, and quality below 90.
                    if (!part.codec.isNullOrEmpty() && !part.codec!!.startsWith("mpeg", true) &&
                        !part.codec!!.startsWith("hevc", true) && getStickerData() == JSONArray().toString() &&
                        !hasWidth() && !hasHeight() && quality!! >= 90
                    ) {
                        return true
                    }
                }
            }
        }
        return false
    }

    fun openInEditor(context: Context, part: VideoPart) {
        // Passes the project as a JSON string together with the part's position in parts, which is
        // -1 when the part is absent.
        MediaHelper.launchPlayer(
            context, "argProject" to toJson(), "argReverse" to true, "index" to parts.indexOf(part)
        )
    }

    /**
     * Renders the video into the brand kit of [brandKitContext], folder [folderId]; with
     * [useInEditor] it is placed in the open design once uploaded.
     */
    fun openInEditor(context: Context, useInEditor: Boolean, brandKitContext: BrandKitContext?, folderId: Long) =
        save(context, contextToAddResult = brandKitContext, assetsFolderToAddResult = folderId, useInEditorAfterUploadToBrandKit = useInEditor)

    fun save(
        context: Context,
        andShare: Boolean = false,
        contextToAddResult: BrandKitContext? = null,
        assetsFolderToAddResult: Long = 0L,
        useInEditorAfterUploadToBrandKit: Boolean = false,
        publishToYouTube: Boolean = false
    ) {
        // Runs saveVideoProject on ioContext with this async context, passing every option
        // straight through.
        context.doAsync(dispatcher = ioContext) {
            saveVideoProject(this, contextToAddResult, publishToYouTube, this@VideoProject, andShare, assetsFolderToAddResult, useInEditorAfterUploadToBrandKit)
        }
    }

    fun addAudio(
        context: Context,
        uri: String,
        onHeavyProcessing: ((Call) -> Unit)? = null,
        callback: (VideoPart?, Throwable?) -> Unit
    ) {
        // Audio is inserted at index 0 rather than appended. No segment events are posted here,
        // and both outcomes reach callback through uiThread.
        createAudio(context, uri, onHeavyProcessing) { part, error ->
            if (part == null) {
                uiThread { callback(null, error) }
            } else {
                parts.add(0, part)
                saveToPreferences(moveToTop = true)
                uiThread { callback(part, null) }
            }
        }
    }

    /**
     * Creates a part of the given type and updates the list of segments.
     */
    fun addPart(type: VideoPart.Type, position: Int = -1): VideoPart {
        // Only transition types and IMAGE are accepted; anything else throws.
        if (!type.isTransition && type != VideoPart.Type.IMAGE)
            throw IllegalArgumentException("Passed type must be a transition")

        val newPart = VideoPart(type)
        // Blank parts default to 3 s and other types to 2 s.
        newPart.durationMs = if (type == VideoPart.Type.BLANK) 3000L else 2000L

        val initialParts = getPlayableParts()

        val previous: VideoPart?
        val next: VideoPart?
        if (position >= 0 && parts.size >= position) {
            previous = parts.getOrNull(position - 1)
            next = parts.getOrNull(position)
            parts.add(position, newPart)
        } else {
            previous = parts.lastOrNull()
            parts.add(newPart)
            next = null
        }

        // Non-blank parts are capped at a quarter of each neighbouring video or image's
        // speed-adjusted source length; e.g. a 4000 ms clip at speed 2 caps the new part at
        // 4000/2/4 = 500 ms.
        if (type != VideoPart.Type.BLANK) {
            if (previous != null && (previous.isVideo || previous.isImage))
                newPart.durationMs = min(newPart.durationMs, (previous.sourceDurationMs / previous.speed / 4f).toLong())
            if (next != null && (next.isVideo || next.isImage))
                newPart.durationMs = min(newPart.durationMs, (next.sourceDurationMs / next.speed / 4f).toLong())
        }

        saveToPreferences(moveToTop = true)

        val playableParts = getPlayableParts()
        // If the new part became a playable segment, updateSegments posts it and seeks to it;
        // otherwise it is posted below with its nearest segment index.
        val storyboard = playableParts.contains(newPart)

        updateSegments(initialParts, playableParts, if (storyboard) newPart else null)

        if (!storyboard) {
            val seekTo = newPart.segmentIndex(this, VideoPart.TransitionLinking.NEAREST_PREFERRING_NEXT, segments = playableParts)
            Event("cmdAddVideoPart", number = seekTo, item = this, data = newPart).post()
        }

        return newPart
    }

    fun saveAsLastEdited(context: Context?) {
        try {
            if (context != null)
                updateLauncherShortcut(context, this)

            val editor = usagePreferences.edit2()
            // prefsKeyLastEditedVideoProject is set on every successful call, while
            // prefsKeyLastEditedProject is set only from a VideoActionHost with no brand kit
            // context and selected false.
            editor.putString("prefsKeyLastEditedVideoProject", id)
            val host = context as? VideoActionHost
            // Don't change last edited project when coming from the brand kit
            if (host != null && host.brandKitContext == null && !host.selected)
                editor.putString("prefsKeyLastEditedProject", id)
            editor.apply()
        } catch (e: Throwable) {
            if (e is CancellationException)
                throw e

            logThrowable(6, e)
        }
    }

    fun addVideoOrImage(
        context: Context,
        uri: String,
        image: Boolean = false,
        fromGif: Boolean = false,
        position: Int = -1,
        onHeavyProcessing: ((Call) -> Unit)? = null,
        callback: (VideoPart?, Throwable?) -> Unit
    ) {
        // Segments are captured before the async work, so the later diff posts every change made
        // since this point, not only the new part.
        val initialParts = getPlayableParts()
        createVideoOrImage(context, uri, image, fromGif, onHeavyProcessing) { part, error ->
            if (part == null) {
                uiThread { callback(null, error) }
            } else {
                // A non-negative position inserts at that position; -1 appends.
                if (position > -1)
                    parts.add(position, part)
                else
                    parts.add(part)
                saveToPreferences(moveToTop = true)
                // Segment events and the callback run on the UI thread after the save.
                uiThread {
                    updateSegments(initialParts, addedSegment = part)
                    callback(part, null)
                }
            }
        }
    }

    fun setSize(size: Size) {
        // Rounds up, e.g. 719.2 becomes 720; a side of 0 or less clears the custom value so the
        // default is used again.
        val width = ceil(size.width).toInt()
        val height = ceil(size.height).toInt()

        this.width = if (width > 0) width else null
        this.height = if (height > 0) height else null
    }

    fun shareAssembledVideo(context: Context, extension: String? = assembledFileExtension) {
        // Launched on uiContext; getAssembledVideoFile switches to ioContext itself.
        context.scope.launch(uiContext) {
            val file = getAssembledVideoFile(context, extension)
            context.shareFile(file)
        }
    }

    /** The frame the video is put out in: the optimized size derived from the segments. */
    val format
        get() = getDefaultSize().optimized

    /** The parts that play in order: the segments of the video. */
    val segments: List<VideoPart>
        get() = getPlayableParts()

    /** Saves the edit; [addToHistory] also moves the project to the top of the recent projects. */
    fun saveChanges(addToHistory: Boolean = false) = saveToPreferences(moveToTop = addToHistory)

    /** Marks the assembled video as older than the project's content, saving when [save] is set. */
    fun markDirty(save: Boolean) {
        lastModifiedMs = System.currentTimeMillis()
        if (save)
            // With updatedContent false, the save keeps the timestamp that was just set.
            saveToPreferences(updatedContent = false)
    }

    /** Posts the segment changes since [originalSegments]; the editor seeks to [replacement]. */
    fun replaceSegments(originalSegments: List<VideoPart>, replacement: VideoPart? = null) =
        updateSegments(originalSegments, addedSegment = replacement)

    fun saveToPreferences(moveToTop: Boolean = false, updatedContent: Boolean = true) {
        val preferences = usagePreferences

        if (updatedContent)
            // The time is updated before serializing, so the stored JSON holds the new value.
            lastModifiedMs = System.currentTimeMillis()

        // The whole project is rewritten as JSON on every save.
        preferences.edit2().putString("prefsKeyVideoProjectForId_$id", toJson()).apply()

        if (moveToTop) {
            val typeToken = object : TypeToken<MutableList<String>>() {}
            val projectIds = preferences.getString("prefsKeyVideoProjects", "[]")!!.fromJson(typeToken)
                ?: "[]".fromJson(typeToken)!!
            // Removes the first occurrence of the id and inserts it at index 0; an id not yet
            // listed is simply added at the front.
            projectIds.remove(id)
            projectIds.add(0, id)
            preferences.edit2().putString(
                "prefsKeyVideoProjects",
                gson.toJson(projectIds, object : TypeToken<MutableList<String>>() {}.type)
            ).apply()
        }
    }
}

/**
 * Deletes a part's compressed file, and its path file when sourcePath differs from path, each only
 * when no stored part refers to it. The part's own project is loaded too, so a part still saved
 * there keeps its files.
 */
fun VideoProject.Companion.deletePartFiles(part: VideoPart) {
    // && binds tighter than ||, so the block runs when there is a compressed path, or when there
    // is a source path that differs from path.
    if (part.compressedPath != null || part.sourcePath != null && part.sourcePath != part.path) {
        val projects = loadProjects()
        // A file is only deleted when no part of any project still refers to it
        if (part.compressedPath != null && projects.none { project -> project.parts.any { it.compressedPath == part.compressedPath } })
            File(part.compressedPath!!).delete()
        if (part.sourcePath != null && part.sourcePath != part.path && projects.none { project -> project.parts.any { it.path == part.path } })
            File(part.path!!).delete()
    }
}
