package com.dorderio.app.model

import com.dorderio.core.base.gson
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import com.dorderio.app.utilities.MediaHelper
import com.dorderio.app.utilities.httpClient
import com.dorderio.businesscards.R
import com.dorderio.core.base.filesDir
import com.dorderio.core.base.getStringRes
import com.dorderio.core.util.VideoProvider
import com.dorderio.core.util.fileNameOf
import com.dorderio.core.util.folderNameOf
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.scope
import com.dorderio.core.util.startsWithHttp
import com.google.android.gms.common.annotation.KeepName
import com.squareup.picasso.Transformation
import java.io.File
import java.net.URLConnection
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Request

/**
 * One part of a [VideoProject]: a video or image clip, a blank (solid colour) or fade transition,
 * or an audio track laid under the video. Video and image parts and blanks are the segments the
 * video plays one after the other; fades link to the segment next to them, audio parts stand
 * alone. Parts are stored with their project as JSON.
 */
class VideoPart(@KeepName var type: Type = Type.VIDEO) {

    enum class Type(
        @androidx.annotation.StringRes override val titleRes: Int,
        @androidx.annotation.DrawableRes override val iconRes: Int
    ) : com.dorderio.core.fragment.TitledIconInfo {
        VIDEO(R.string.video, R.drawable.ic_videocam_24dp),
        IMAGE(R.string.image, R.drawable.ic_images_24dp),
        BLANK(R.string.background, R.drawable.editor_fill_color),
        FADE(R.string.fade, R.drawable.ic_fade_24dp),
        AUDIO(R.string.audio, R.drawable.editor_replace_audio),
        ADD(R.string.add_new, R.drawable.ic_add_24dp);

        /** Transitions are played between segments rather than holding media of their own. */
        val isTransition: Boolean
            get() = this == BLANK || this == FADE

        /** Name shown on a part of this type; none for the add row. */
        val labelRes: Int?
            get() = titleRes.takeIf { this != ADD }

        val label: Int
            get() = titleRes

        override val contentDescription: String
            get() = getStringRes(titleRes)

        override val icon: android.graphics.drawable.Drawable?
            get() = null

        override val title: String?
            get() = null

        companion object {
            /** Whether the type picker currently adds a new part rather than changing one. */
            private var editing = false

            fun isAdding(): Boolean = !editing

            fun setEditing(editing: Boolean) {
                this.editing = editing
            }
        }
    }

    /** Which segment a part that is no segment itself (a fade, an audio part) belongs to. */
    enum class TransitionLinking {
        NONE,
        PREVIOUS,
        NEXT,
        NEAREST_PREFERRING_NEXT
    }

    /** Local working file of the part's media. */
    @KeepName
    var path: String? = null

    /** The file the media was first added from, when the working file is a processed copy. */
    @KeepName
    var originalPath: String? = null

    /** The unreversed, untrimmed media the part was made from. */
    @KeepName
    var sourcePath: String? = null

    @KeepName
    var compressedPath: String? = null

    @KeepName
    var previewPath: String? = null

    /** Address the media was downloaded from. */
    @KeepName
    var url: String? = null

    /** A replaced working file still to be deleted. */
    @KeepName
    var obsoleteFilePath: String? = null

    @KeepName
    var mimeType: String? = null

    @KeepName
    var codec: String? = null

    /** Length of the part in the video, in milliseconds. */
    @KeepName
    @set:JvmName("assignDurationMs")
    var durationMs: Long = 0L

    /** Length of the whole source media, in milliseconds. */
    @KeepName
    var sourceDurationMs: Long = 0L

    /** Start and end of the used range of the source, in milliseconds. */
    @KeepName
    var trimStart: Long = 0L

    @KeepName
    var trimEnd: Long = 0L

    /** Where an audio part starts in the video, in milliseconds. */
    @KeepName
    var positionTime: Long = 0L

    @KeepName
    var speed: Float = 1f

    @KeepName
    var volume: Float = 1f

    /** Clockwise rotation in degrees: 0, 90, 180 or 270. */
    @KeepName
    var rotation: Int = 0

    @KeepName
    var flippedHorizontally: Boolean = false

    @KeepName
    var flippedVertically: Boolean = false

    /** Stretch the media over the whole frame instead of fitting it. */
    @KeepName
    var fitStretch: Boolean = false

    @KeepName
    var loop: Boolean = false

    @KeepName
    var isReversed: Boolean = false

    /** Colour of a blank or fade, as "#rrggbb". */
    @KeepName
    var fillColor: String? = null

    /** Area of the source used, in source pixels; null for all of it. */
    @KeepName
    var cropArea: Rect? = null

    /** Size of the source media in pixels. */
    @KeepName
    var width: Int = 0

    @KeepName
    var height: Int = 0

    @KeepName
    var subtitles: String? = null

    // The same values under the names other parts of the code read them by.

    var filePath: String?
        get() = path
        set(value) {
            path = value
        }

    var asset: String?
        get() = path
        set(value) {
            path = value
        }

    val originalFilePath: String?
        get() = originalPath

    var duration: Long
        get() = durationMs
        set(value) {
            durationMs = value
        }

    val sourceDuration: Long
        get() = sourceDurationMs

    val startMs: Long
        get() = trimStart

    /** Where a thumbnail of the part is taken from in its media. */
    val offset: Long
        get() = trimStart

    val crop: Rect?
        get() = cropArea

    val cropRect: Rect?
        get() = cropArea

    val sourceWidth: Int
        get() = width

    val sourceHeight: Int
        get() = height

    val color: String?
        get() = fillColor

    val isVideo: Boolean
        get() = type == Type.VIDEO

    val isImage: Boolean
        get() = type == Type.IMAGE

    val isAudio: Boolean
        get() = type == Type.AUDIO

    val isTransition: Boolean
        get() = type.isTransition

    /** Audio parts play under the video and are never a segment. */
    val isStandalone: Boolean
        get() = isAudio

    val file: File?
        get() = path?.let { File(it) }

    val isRemote: Boolean
        get() = url != null

    /** The cover is the image itself rather than a frame of a video. */
    val isImageFrame: Boolean
        get() = isImage && path != null

    val isPlayable: Boolean
        get() = (isVideo || isImage) && path != null

    /** Tag of image loads of the part. */
    val tag: String?
        get() = path ?: url

    /** Length of the used range of the media; the part's own length for images and transitions. */
    val trimmedDurationMs: Long
        get() = if ((isVideo || isAudio) && trimEnd > trimStart) trimEnd - trimStart else durationMs

    /**
     * Sets the length of the part in the video; for media the used range ends that much played
     * time after its start, within the source.
     */
    fun setDurationMs(milliseconds: Long) {
        durationMs = milliseconds

        if ((isVideo || isAudio) && sourceDurationMs > 0L) {
            trimEnd = (trimStart + (milliseconds * speed).toLong()).coerceAtMost(sourceDurationMs)
            durationMs = ((trimEnd - trimStart) / speed).toLong()
        }
    }

    /** Whether [duration] is the length of the source, to within a frame. */
    fun hasSameDuration(duration: Long): Boolean = kotlin.math.abs(duration - sourceDurationMs) < 40L

    /**
     * Index of the segment this part is or belongs to in [segments]: a segment is its own one;
     * other parts link to the segment before or after [position] as [linking] says, or to none.
     */
    fun segmentIndex(
        project: VideoProject,
        linking: TransitionLinking = TransitionLinking.NEAREST_PREFERRING_NEXT,
        position: Int = project.parts.indexOf(this),
        segments: List<VideoPart> = project.getPlayableParts()
    ): Int {
        val own = segments.indexOf(this)
        if (own > -1 || linking == TransitionLinking.NONE)
            return own

        val parts = project.parts
        fun previous(): Int {
            for (i in minOf(position - 1, parts.lastIndex) downTo 0) {
                val index = segments.indexOf(parts[i])
                if (index > -1) return index
            }
            return -1
        }
        fun next(): Int {
            for (i in max(position + 1, 0) until parts.size) {
                val index = segments.indexOf(parts[i])
                if (index > -1) return index
            }
            return -1
        }

        return when (linking) {
            TransitionLinking.PREVIOUS -> previous()
            TransitionLinking.NEXT -> next()
            else -> next().takeIf { it > -1 } ?: previous()
        }
    }

    fun indexOfLinkedSegment(
        project: VideoProject,
        linking: TransitionLinking,
        position: Int,
        segments: List<VideoPart>
    ): Int = segmentIndex(project, linking, position, segments)

    /** Stores the project with the changed part and tells the screens showing it. */
    fun update(project: VideoProject) = updateInProject(project, true)

    fun updateInProject(project: VideoProject, notify: Boolean) {
        val index = project.parts.indexOf(this)
        project.saveToPreferences()

        if (notify && index > -1)
            BusEvent("cmdUpdateVideoPartInVideoOrder", obj = project, index = index, obj2 = this).post()
    }

    /** Drops the cached cover so it is made again from the part's current media. */
    suspend fun updateThumbnail(project: VideoProject, notify: Boolean) {
        withContext(ioDispatcher) {
            previewPath?.let { File(it).delete() }
            previewPath = null
        }

        if (notify)
            update(project)
    }

    /**
     * Turns playback of the part around. With the [metadata] of the media now used, its length
     * and size are taken over.
     */
    suspend fun reverse(project: VideoProject, metadata: VideoProvider.Companion.VideoMetadata?) {
        isReversed = !isReversed

        if (metadata != null) {
            sourceDurationMs = metadata.duration
            width = metadata.width
            height = metadata.height
            // The used range is mirrored in the reversed media.
            val start = trimStart
            trimStart = (sourceDurationMs - trimEnd).coerceAtLeast(0L)
            trimEnd = (sourceDurationMs - start).coerceAtMost(sourceDurationMs)
        }

        updateThumbnail(project, false)
        BusEvent("cmdVideoPartReversed", obj = project, index = project.parts.indexOf(this), obj2 = this).post()
        project.saveToPreferences()
    }

    /** A frame of the video at the start of the used range, for picking a crop area on it. */
    suspend fun extractCropFrame(): File? = withContext(ioDispatcher) {
        (sourcePath ?: path)?.let { VideoProvider.getThumbnail(it, trimStart) }
    }

    /** Width and height of the part as shown: cropped, and turned by its rotation. */
    private fun shownSize(): Pair<Int, Int> {
        val w = cropArea?.width() ?: width
        val h = cropArea?.height() ?: height
        return if (rotation % 180 != 0) h to w else w to h
    }

    /** Size of the part's cover in a list of the project's parts. */
    fun sizeFor(project: VideoProject): Size {
        val (w, h) = shownSize()
        return if (w > 0 && h > 0) Size(w, h)
        else project.defaultSize.takeIf { it.width > 0f && it.height > 0f } ?: Size(1, 1)
    }

    /** [size] with its height made to the part's aspect ratio. */
    fun cropTo(size: Size): Size {
        val (w, h) = shownSize()
        return if (w > 0 && h > 0) Size(size.width, size.width * h / w) else size
    }

    /** A transformation showing a bitmap of the part as the part is shown: cropped, turned, flipped. */
    fun transformFor(size: Size): Transformation? {
        val area = cropArea
        if (area == null && rotation == 0 && !flippedHorizontally && !flippedVertically)
            return null

        val degrees = rotation
        val flipH = flippedHorizontally
        val flipV = flippedVertically
        val sourceW = width
        val key = "part_${area?.flattenToString()}_${degrees}_${flipH}_${flipV}_${size.width}x${size.height}"

        return object : Transformation {
            override fun transform(source: Bitmap): Bitmap {
                // The crop area is in source pixels; the bitmap may be a scaled-down copy.
                val scale = if (sourceW > 0) source.width.toFloat() / sourceW else 1f
                val crop = area?.let {
                    Rect(
                        (it.left * scale).roundToInt().coerceIn(0, source.width - 1),
                        (it.top * scale).roundToInt().coerceIn(0, source.height - 1),
                        (it.right * scale).roundToInt().coerceIn(1, source.width),
                        (it.bottom * scale).roundToInt().coerceIn(1, source.height)
                    )
                } ?: Rect(0, 0, source.width, source.height)
                val matrix = Matrix().apply {
                    postScale(if (flipH) -1f else 1f, if (flipV) -1f else 1f)
                    postRotate(degrees.toFloat())
                }
                val result = Bitmap.createBitmap(source, crop.left, crop.top, max(1, crop.width()), max(1, crop.height()), matrix, true)
                if (result != source)
                    source.recycle()
                return result
            }

            override fun key(): String = key
        }
    }

    /**
     * Replaces the media of the part with [uri]: a new part is made from it with this part's
     * settings, and put in this part's place in the project.
     */
    fun replaceVideoOrImage(
        context: Context,
        project: VideoProject,
        uri: String,
        image: Boolean,
        fromGif: Boolean,
        onHeavyProcessing: ((Call) -> Unit)?,
        callback: (VideoPart?, Throwable?) -> Unit
    ) {
        val original = this

        context.scope.launch(ioDispatcher) {
            val result = try {
                createVideoOrImage(uri, image, fromGif, onHeavyProcessing).also { replacement ->
                    replacement.speed = speed
                    replacement.volume = volume
                    replacement.rotation = rotation
                    replacement.flippedHorizontally = flippedHorizontally
                    replacement.flippedVertically = flippedVertically
                    replacement.fitStretch = fitStretch
                    replacement.loop = loop
                    replacement.obsoleteFilePath = path?.takeIf { it != originalPath && it != sourcePath }
                    if (replacement.isImage)
                        replacement.durationMs = durationMs
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                withContext(mainDispatcher) { callback(null, e) }
                return@launch
            }

            withContext(mainDispatcher) {
                val index = project.parts.indexOf(original)
                if (index < 0) {
                    callback(null, IllegalStateException("The part is no longer in the project"))
                    return@withContext
                }
                val segments = project.getPlayableParts()
                project.parts[index] = result
                result.obsoleteFilePath?.let { File(it).delete() }
                result.obsoleteFilePath = null
                project.updateSegments(segments, project.getPlayableParts(), result)
                result.update(project)
                callback(result, null)
            }
        }
    }

    override fun toString(): String = "${type.name.lowercase(Locale.ROOT)} part ${path ?: url ?: ""}"

    /** A copy of this part with the same settings, made through its stored JSON form. */
    fun clone(): VideoPart = gson.fromJson(gson.toJson(this), VideoPart::class.java)

    companion object {
        /** How long an image part is shown until the user sets another length. */
        private const val DEFAULT_IMAGE_DURATION_MS = 3000L

        /** Sum of the played lengths of [segments], in milliseconds. */
        fun totalDuration(segments: List<VideoPart>): Long =
            segments.sumOf { it.durationMs }

        /** Width of a video holding all [segments] as shown: the widest of them. */
        fun segmentsWidth(segments: List<VideoPart>): Float =
            segments.maxOfOrNull { it.shownSize().first }?.toFloat() ?: 0f

        fun segmentsHeight(segments: List<VideoPart>): Float =
            segments.maxOfOrNull { it.shownSize().second }?.toFloat() ?: 0f

        /**
         * The local file of [uri]: a web address is downloaded into the app's files first, and
         * the call handed to [onHeavyProcessing] before it starts, so it can be cancelled.
         */
        private suspend fun localPathOf(uri: String, onHeavyProcessing: ((Call) -> Unit)?): String =
            if (uri.startsWithHttp) withContext(ioDispatcher) {
                val call = httpClient().newCall(Request.Builder().url(uri).build())
                withContext(mainDispatcher) { onHeavyProcessing?.invoke(call) }
                val folder = File(filesDir, uri.folderNameOf).apply { mkdirs() }
                val saved = File(folder, uri.fileNameOf)
                call.execute().use { response ->
                    if (!response.isSuccessful) throw java.io.IOException("Download of $uri failed with ${response.code}")
                    response.body!!.byteStream().use { input -> saved.outputStream().use { input.copyTo(it) } }
                }
                saved.path
            } else uri

        /** An audio part of the file at [uri]; throws when it cannot be read as audio. */
        suspend fun createAudio(uri: String, onHeavyProcessing: ((Call) -> Unit)?): VideoPart {
            val path = localPathOf(uri, onHeavyProcessing)
            val metadata = withContext(ioDispatcher) { MediaHelper.getAudioMetadataOrThrow(path) }

            return VideoPart(Type.AUDIO).apply {
                if (path != uri) url = uri
                this.path = path
                originalPath = path
                sourcePath = path
                sourceDurationMs = metadata.duration
                trimEnd = metadata.duration
                durationMs = metadata.duration
            }
        }

        /**
         * A video or, with [image] (or [fromGif]: a GIF is shown as a still), an image part of the
         * file at [uri]; throws when the media cannot be read.
         */
        suspend fun createVideoOrImage(
            uri: String,
            image: Boolean,
            fromGif: Boolean,
            onHeavyProcessing: ((Call) -> Unit)?
        ): VideoPart {
            val path = localPathOf(uri, onHeavyProcessing)

            return withContext(ioDispatcher) {
                if (image || fromGif) {
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(path, bounds)
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
                        throw java.io.IOException("Not an image: $uri")

                    VideoPart(Type.IMAGE).apply {
                        width = bounds.outWidth
                        height = bounds.outHeight
                        mimeType = bounds.outMimeType
                        durationMs = DEFAULT_IMAGE_DURATION_MS
                        sourceDurationMs = DEFAULT_IMAGE_DURATION_MS
                    }
                } else {
                    val metadata = VideoProvider.getMetadata(path) ?: throw java.io.IOException("Not a video: $uri")

                    VideoPart(Type.VIDEO).apply {
                        width = metadata.width
                        height = metadata.height
                        codec = metadata.codec
                        sourceDurationMs = metadata.duration
                        trimEnd = metadata.duration
                        durationMs = metadata.duration
                    }
                }.apply {
                    if (mimeType == null) mimeType = URLConnection.guessContentTypeFromName(path)
                    if (path != uri) url = uri
                    this.path = path
                    originalPath = path
                    sourcePath = path
                }
            }
        }
    }
}
