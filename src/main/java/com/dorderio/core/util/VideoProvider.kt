/*
 * Exposes one shared video file through this content provider so a camera app can write into it,
 * and offers companion helpers that pick, capture, copy and describe videos. The two fetchVideo
 * variants run in the background and choose between the intent's URI (through getExternal) and the
 * provider's own contentUri (through storeFromContentUri). Both routes end in store, which copies
 * content URIs into filesDir/shared_videos or the movies directory, then reads metadata and a
 * thumbnail into a VideoResult. The shared state is contentUri, set in onCreate, and
 * currentVideoFile, which openFile hands out and store drops after saving a copy to the movies
 * directory.
 */
package com.dorderio.core.util

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.documentfile.provider.DocumentFile
import com.dorderio.businesscards.R
import com.dorderio.core.base.AppHooks
import com.dorderio.core.base.getCacheDir
import com.dorderio.core.base.getFilesDir
import com.dorderio.core.base.getStorageDir
import com.dorderio.core.base.getStringRes
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException

/**
 * [MediaProvider] specialised for videos. It serves a shared video file through a content URI and helps to pick,
 * capture and store videos.
 */
class VideoProvider : MediaProvider() {

    companion object {
        const val MIME_TYPE_VIDEO = "video/*"

        const val SHARED_VIDEOS_DIR = "shared_videos"
        const val VIDEO_FILE_NAME = "video"
        const val REQUEST_CODE = 98
        const val TEMP_PREFIX = "temp_"

        /**
         * Assigned only in onCreate, so getCameraIntent, storeFromContentUri and fetchVideo throw
         * UninitializedPropertyAccessException if they run before the provider has been created.
         */
        private lateinit var contentUri: Uri

        /**
         * The file openFile serves for contentUri; it stays in use while it exists, and store
         * deletes it and resets it to null after a copy into the movies directory.
         */
        private var currentVideoFile: File? = null

        /**
         * Resolves the video behind [uri] and stores it, retrying with the alternative location if the first attempt
         * fails.
         *
         * @param uri Uri of the video returned from gallery or camera
         * @param forceRealPath if false, the selected video is saved as a temporary file under filesDir, otherwise
         * it is saved into the movies directory
         */
        private suspend fun getExternal(
            uri: Uri,
            context: Context,
            forceRealPath: Boolean
        ): VideoResult? {
            // The second element is an exception from the media lookup; it is only logged once
            // both store attempts are done.
            val (media, e) = MediaProvider.getMediaInfo(uri, context)

            // The resolved media.path is tried first when it is known and differs from the URI's
            // own path; otherwise the URI itself is used.
            val videoUri = if (media.path.isEmpty() || media.path == uri.path)
                uri
            else
                parseUri(media.path)

            // An IOException on this attempt is logged at level 5 when a retry with another
            // location can follow, and at level 6 when media.path is empty and this is the only
            // attempt.
            var result = store(videoUri, context, forceRealPath, media.name, if (media.path.isEmpty()) 6 else 5)

            // The retry uses whichever candidate was not tried: the original uri if media.path
            // came first, otherwise media.path parsed as a URI.
            if (result == null && media.path.isNotEmpty()) {
                val otherUri =
                        if (media.path != uri.path)
                            uri
                        else
                            parseUri(media.path)

                result = store(otherUri, context, forceRealPath, media.name)
            }

            // The lookup exception is escalated to an error only when no video could be stored; a
            // successful store turns it into a warning.
            if (e != null) {
                if (result == null)
                    error(e)
                else
                    warn(e)
            }

            result?.let {
                it.id = media.id

                // The date read from the file wins; otherwise a positive media date is used, and
                // only when both are missing does the current time fill in.
                if (it.metadata.date == 0L)
                    it.metadata.date = media.date.takeIf { date -> date > 0L } ?: System.currentTimeMillis()
            }

            return result
        }

        /**
         * Uses the AppHooks provider when one is installed and it returns metadata, otherwise
         * reads the file. IOException and JSONException become warnings and null, cancellation is
         * rethrown, and any other throwable is logged as an error and gives null.
         */
        fun getMetadata(path: String, retriever: MediaMetadataRetriever? = null): VideoMetadata? =
            try {
                AppHooks.videoThumbnails?.getVideoProvider(path) ?: getMetadataFromFile(File(path), retriever)
            } catch (e: IOException) {
                warn(e)
                null
            } catch (e: JSONException) {
                warn(e)
                null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                error(e)
                null
            }

        fun getMetadata(
            path: String,
            scope: CoroutineScope,
            metadataRetriever: MediaMetadataRetriever? = null,
            callback: suspend (result: VideoMetadata?) -> Unit
        ) {
            // The callback receives null on failure; an exception thrown by the callback is logged
            // and swallowed, except cancellation.
            launchBlock(scope = scope, context = backgroundDispatcher()) {
                getMetadata(path, metadataRetriever).let { metadata ->
                    try {
                        callback(metadata)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (t: Throwable) {
                        error(t)
                    }
                }
            }
        }

        /**
         * A retriever supplied by the caller is used but not released here. Without one, a fresh
         * retriever is created under MediaProvider.lock; readMetadata releases it on its normal
         * path, and the catch releases it when reading throws.
         */
        fun getMetadataFromFile(
            file: File,
            retriever: MediaMetadataRetriever? = null,
            includeDate: Boolean = false
        ): VideoMetadata =
            if (retriever != null)
                readMetadata(file, retriever, includeDate, false)
            else
                synchronized(MediaProvider.lock) {
                    MediaMetadataRetriever().let { created ->
                        try {
                            readMetadata(file, created, includeDate, true)
                        } catch (t: Throwable) {
                            created.release()
                            throw t
                        }
                    }
                }

        private fun readMetadata(
            file: File,
            metadataRetriever: MediaMetadataRetriever,
            includeDate: Boolean,
            releaseRetriever: Boolean
        ): VideoMetadata {
            // The retriever reads through the file descriptor, and use closes the stream as soon
            // as the data source has been set.
            FileInputStream(file).use { metadataRetriever.setDataSource(it.fd) }
            val date = if (includeDate)
                parseDate(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE))
            else
                0L
            val duration = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toDouble()?.toLong() ?: 0L
            val orientation = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                ?.toInt() ?: 0
            val rawWidth = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                ?.toInt() ?: 0
            val rawHeight = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                ?.toInt() ?: 0

            // Width and height are swapped for portrait rotations
            val rotated = orientation % 180 == 90
            // For example, rotation 90 (or 270, since 270 % 180 is 90) with a raw 1920x1080 frame
            // yields width 1080 and height 1920.
            val width = if (rotated) rawHeight else rawWidth
            val height = if (rotated) rawWidth else rawHeight

            if (releaseRetriever)
                metadataRetriever.release()

            // A missing or zero duration, width or height is rejected as an IOException.
            // getMetadata turns this into a warning and null, and store turns it into a null
            // result.
            if (duration <= 0L || width <= 0 || height <= 0)
                throw IOException(
                    "Invalid video metadata for ${file.path}: duration $duration, width $width, height $height"
                )

            // The codec is the video track's MIME subtype, e.g. "avc" or "hevc"
            val codec = MediaExtractor().run {
                // The extractor opens the file by path, independently of the retriever, and
                // finally releases it even when reading the tracks fails; codec is null when no
                // track has a video/ MIME type.
                try {
                    setDataSource(file.path)
                    (0 until trackCount).map { getTrackFormat(it).getString(MediaFormat.KEY_MIME) }
                        .firstOrNull { it?.startsWith("video/") == true }?.substringAfter('/')
                } finally { release() }
            }

            return VideoMetadata(date, duration, orientation, width, height, codec)
        }

        private suspend fun storeFromContentUri(context: Context, forceRealPath: Boolean): VideoResult? =
            store(contentUri, context, forceRealPath)

        /**
         * Thumbnails are cached as "<time>.jpg" in a directory named after the sanitised video
         * path. A time above 0 grabs the frame at that many milliseconds, for example 1500 becomes
         * getFrameAtTime(1500000) microseconds. Time 0 uses ThumbnailUtils' full-screen thumbnail.
         * The frame is saved as JPEG at quality 90.
         */
        fun getThumbnail(path: String, time: Long = 0, folder: File? = null): File? {
            val thumbnailDir = getThumbnailDirectory(path, folder)
            val thumbnailFile = File(thumbnailDir, "$time.jpg")

            // Files of 0 or 1 byte are treated as missing and regenerated.
            if (thumbnailFile.exists() && thumbnailFile.length() > 1)
                return thumbnailFile
            else {
                var successfulRetrieval = false

                try {
                    val frame = if (time > 0)
                        synchronized(MediaProvider.lock) {
                            MediaMetadataRetriever().run {
                                try {
                                    setDataSource(path)
                                    getFrameAtTime(TimeUnit.MILLISECONDS.toMicros(time))
                                } finally {
                                    release()
                                }
                            }
                        }
                    else
                        ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND)

                    if (frame != null) {
                        FileOutputStream(thumbnailFile).use { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                        successfulRetrieval = true
                    }
                } catch (t: Throwable) {
                    // Cancellation is rethrown so coroutine cancellation keeps working; other
                    // failures are logged at level 5 and fall through to the fallback below.
                    if (t is CancellationException)
                        throw t
                    else
                        logIt(5, t)
                }

                return when {
                    successfulRetrieval -> thumbnailFile
                    // A failed timed frame falls back to the time-0 thumbnail, which ends the
                    // recursion because time-0 failures return null.
                    time > 0 -> getThumbnail(path, folder = folder)
                    else -> null
                }
            }
        }

        /** The thumbnail [getThumbnail] stored for [path] at [time], or null when there is none yet. */
        fun getCachedThumbnail(path: String, time: Long = 0, folder: File? = null): File? =
            File(getThumbnailDirectory(path, folder), "$time.jpg").takeIf { it.exists() && it.length() > 1 }

        /**
         * The directory is created on every call and sits under folder when one is given,
         * otherwise under the cache directory.
         */
        fun getThumbnailDirectory(path: String, folder: File? = null) =
            File(folder ?: getCacheDir(), path.sanitizeFileName()).apply {
                mkdirs()
            }

        /**
         * Returns epoch milliseconds, or 0 when the string is null or matches neither pattern.
         */
        private fun parseDate(date: String?): Long {
            if (date == null)
                return 0L

            val parsed = try {
                // The compact yyyyMMdd'T'HHmmss form is read as UTC; parse(String) ignores
                // trailing characters, so a suffix after the seconds still parses.
                SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(date)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                logIt(5, t)
                null
            } ?: try {
                // The fallback "yyyy MM dd" pattern uses the default time zone; a failure here is
                // logged at level 6 and gives 0.
                SimpleDateFormat("yyyy MM dd", Locale.US).parse(date)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                logIt(6, t)
                null
            }

            return parsed?.time ?: 0L
        }

        private suspend fun store(
            uri: Uri,
            context: Context,
            forceRealPath: Boolean,
            originalPath: String? = null,
            ioExceptionLogLevel: Int = 6
        ): VideoResult? {
            return try {
                // Earlier temp_ copies are deleted before every store, so at most the newest
                // temporary copy remains.
                clearSharedVideos(context)
                val file: File

                if (uri.toString().startsWith("content://")) {
                    val originalPath = uri.path!!
                    // Some content paths embed a real path after one leading segment. For example,
                    // "/x/storage/emulated/0/a.mp4" becomes "/storage/emulated/0/a.mp4", and that
                    // file is used directly without copying when it exists and is readable.
                    val alternateLocalFile = if (originalPath.matches(Regex("/?[^/]+?/storage/.+")))
                        File(originalPath.replaceBefore("/storage/", ""))
                    else
                        null

                    val alternateFileAccessible = alternateLocalFile?.run {
                        exists() && canRead()
                    } ?: false

                    if (alternateFileAccessible)
                        file = alternateLocalFile!!
                    else {
                        val originalFile = DocumentFile.fromSingleUri(context, uri)
                        // The name comes from the DocumentFile, else from the document id or path,
                        // else from the whole URI string, keeping only the part after the last
                        // separator.
                        var baseName = (originalFile?.name
                            ?: if (DocumentsContract.isDocumentUri(context, uri))
                                getDocumentIdOrPath(uri)
                            else
                                "$uri").substringAfterLast(File.separatorChar)

                        // Blank, "." or ".." names would not form a usable file name, so a
                        // timestamped VID_ name replaces them.
                        if (baseName.trim().isEmpty() || baseName == "." || baseName == "..")
                            baseName =
                                "VID_" + SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault())
                                    .format(Date())

                        // A name without any dot gets ".mp4"; a name that already contains a dot
                        // keeps its extension.
                        if (!baseName.contains('.'))
                            baseName += ".mp4"

                        // The temp_ prefix marks the copy in filesDir for deletion by
                        // clearSharedVideos on the next store.
                        file = if (!forceRealPath)
                            File(File(context.filesDir, SHARED_VIDEOS_DIR), TEMP_PREFIX + baseName)
                        else
                            File(getMoviesDirectory(context), baseName)

                        uri.copyUriToFile(file, context, originalFile)
                        // After a copy into the movies directory, the provider's shared file is
                        // removed so openFile creates a fresh one for the next capture.
                        if (forceRealPath) {
                            currentVideoFile?.delete()
                            currentVideoFile = null
                        }
                    }
                } else
                    file = File(uri.path!!)

                // An IOException here, for example from invalid metadata, is caught below and
                // logged at ioExceptionLogLevel; other throwables propagate to the caller.
                val metadata = AppHooks.videoThumbnails?.getVideoProvider(file.path)
                    ?: getMetadataFromFile(file, includeDate = true)
                val thumb = AppHooks.videoThumbnails?.getVideoThumbnail(file.path) ?: getThumbnail(file.path)

                // Without a thumbnail the result is null even though the file was stored.
                thumb?.let {
                    try {
                        // The id starts at 0; getExternal overwrites it with the media id.
                        VideoResult(
                            file.fileToUri(),
                            it.fileToUri(),
                            originalPath,
                            0,
                            metadata
                        )
                    } catch (e: CancellationException) {
                        throw e
                    } catch (t: Throwable) {
                        logIt(6, t)
                        null
                    }
                }
            } catch (e: IOException) {
                logIt(ioExceptionLogLevel, e)
                null
            }
        }

        /**
         * Suspends while getStorageDir resolves the movies directory.
         */
        suspend fun getMoviesDirectory(context: Context) =
            getStorageDir(context, Environment.DIRECTORY_MOVIES)

        /** Deletes the temporary videos stored in the shared videos folder. */
        fun clearSharedVideos(context: Context? = null) {
            // Without a context, the directory is resolved through getFilesDir().
            val sharedVideosDir = File(context?.filesDir ?: getFilesDir(), SHARED_VIDEOS_DIR)

            if (sharedVideosDir.isDirectory) {
                val storedFiles = sharedVideosDir.list()
                storedFiles
                    ?.asSequence()
                    ?.filter { it!!.startsWith(TEMP_PREFIX) && !it.startsWith(TEMP_PREFIX + TEMP_PREFIX) }
                    ?.forEach { storedFileName ->
                        File(sharedVideosDir, storedFileName).delete()
                    }
            }
        }

        @JvmStatic
        fun fetchVideo(
            data: Intent?,
            activity: Activity,
            progressMessage: Int,
            forceRealPath: Boolean = false,
            action: (VideoResult?) -> Unit
        ) {
            // Saving to the movies directory needs both the video permission and write storage.
            // When either is denied, a dialog appears instead and no fetch runs; the positive
            // button only requests permissions, and only cancel reports null to action.
            if (forceRealPath && (activity.isPermissionDenied(Permissions.MediaPermissions.videoPermission)
                        || activity.isPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                activity.alertCompat(R.string.video_requires_storage_permission) {
                    setPositiveButton { _ ->
                        activity.askPermissions(
                            0,
                            Permissions.MediaPermissions.videoPermission,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                    }
                    setCancelButton {
                        action(null)
                    }
                }.show()
                return
            }

            // When no progress dialog can be created, nothing runs and action is never called.
            val pd = activity.createProgressDialogFromIds(progressMessage) ?: return
            // Only a weak reference to the dialog is kept, so the background work does not hold
            // it.
            val reference = WeakReference(pd)

            activity.launchBlock(scope = activityScope(activity), context = backgroundDispatcher()) {
                // The elvis operator also applies when getExternal returns null, so a failed
                // intent URI falls back to the provider's content URI.
                val result = try {
                    // With no data URI or shared stream, the video is read from the provider's
                    // own content URI, which the camera writes to.
                    data?.intentUri?.let { getExternal(it, activity, forceRealPath) }
                        ?: storeFromContentUri(activity, forceRealPath)
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    error(t)
                    null
                }

                // On the main thread the dialog is cancelled if still showing, and action is then
                // always called, with null on failure.
                withContext(mainDispatcher) {
                    reference.get()?.takeIf { it.isShowing }?.cancel()
                    action(result)
                }
            }
        }

        /**
         * The camera writes into contentUri; the write grant lets it open the file through
         * openFile.
         */
        private fun getCameraIntent(): Intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            .putExtra(MediaStore.EXTRA_OUTPUT, contentUri)

        @JvmStatic
        fun getCameraChooser(titleId: Int): Intent = Intent.createChooser(getCameraIntent(), getStringRes(titleId))

        /**
         * The camera chooser gets gallery intents as extra initial entries, one per package that
         * handles the gallery intent and has a launch intent. Any failure is logged and the
         * callback receives null.
         */
        @JvmStatic
        fun fromCameraAndGallery(context: Context, titleId: Int, callback: (Intent?) -> Unit) {
            activityScope(context).launch(mainDispatcher) {
                try {
                    callback(getCameraChooser(titleId).apply {
                        putExtra(Intent.EXTRA_INITIAL_INTENTS,
                            context.packageManager
                                .queryIntentActivities(getGalleryIntent(), PackageManager.MATCH_ALL)
                                .mapNotNull { it.activityInfo.packageName }
                                .mapNotNull { packageName ->
                                    context.packageManager.getLaunchIntentForPackage(packageName)?.let {
                                        // The launch intent only filters packages; the returned
                                        // entry is the gallery intent bound to that package.
                                        getGalleryIntentForPackage(packageName)
                                    }
                                }
                                .toTypedArray()
                        )
                    })
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    error(t)
                    callback(null)
                }
            }
        }

        @JvmStatic
        fun getGalleryIntentForPackage(packageName: String): Intent =
                getGalleryIntent().setPackage(packageName)

        private fun getGalleryIntent(): Intent = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MIME_TYPE_VIDEO)

        @JvmStatic
        fun getGalleryOrDriveChooser(titleId: Int, fromGoogleDrive: Boolean = false): Intent =
            Intent.createChooser(when {
                // The document-picker intent is used only when requested and the SDK level is
                // below 31; otherwise the gallery intent is used.
                fromGoogleDrive && Build.VERSION.SDK_INT < 31 -> getDriveIntent()
                else -> getGalleryIntent()
            }, getStringRes(titleId))

        /**
         * Uses ACTION_OPEN_DOCUMENT, while getGalleryIntent uses ACTION_GET_CONTENT.
         */
        private fun getDriveIntent(): Intent =
            Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MIME_TYPE_VIDEO)

        fun fromCameraAndGallery(
            scope: CoroutineScope,
            createIntent: suspend () -> Intent,
            callback: (Intent) -> Unit
        ) {
            // The intent is built on the IO dispatcher and delivered on Main; an exception from
            // createIntent is not caught here.
            scope.launch(Dispatchers.IO) {
                val intent = createIntent()

                withContext(Dispatchers.Main) {
                    callback(intent)
                }
            }
        }

        fun fetchVideo(
            activity: Activity,
            data: Intent?,
            forceRealPath: Boolean,
            progressRef: WeakReference<Dialog>,
            action: (VideoResult?) -> Unit
        ) {
            activity.doAsync {
                val error = try {
                    var permissionError = false
                    // Capture results, missing data, or data whose string lies inside contentUri
                    // are all read from the provider's shared file.
                    val video = if (data == null || data.action == MediaStore.ACTION_VIDEO_CAPTURE || data.dataString.let { d ->
                            d != null && d in contentUri.toString()
                        })
                        // Whenever ref.get() returns null, the whole block ends early without
                        // calling action.
                        storeFromContentUri(ref.get() ?: return@doAsync, forceRealPath)
                    else if (data.data != null || data.hasExtra(Intent.EXTRA_STREAM)) {
                        val uri = data.intentUri!!
                        getExternal(uri, ref.get() ?: return@doAsync, forceRealPath).also {
                            // Nothing could be read, so check whether access was refused
                            if (it == null)
                                // A permission error is recorded only when getExternal returns
                                // null and the video permission is denied.
                                permissionError = (ref.get() ?: return@doAsync)
                                    .isPermissionDenied(Permissions.MediaPermissions.videoPermission)
                        }
                    } else if (data.action == null)
                        storeFromContentUri(ref.get() ?: return@doAsync, forceRealPath)
                    else
                        null

                    // A stored video is passed to scanMedia; a null video without a permission
                    // problem is logged as an exception.
                    if (video != null)
                        ref.get()?.scanMedia(video.uri)
                    else if (!permissionError)
                        logException(Exception("Failed to create video from intent ${data?.toUri(0)}"))

                    // Results are only delivered while the progress dialog is still up
                    if (progressRef.get()?.isShowing == true)
                        runOnUi { current ->
                            progressRef.get()?.dismissSafely()

                            if (!permissionError) {
                                action(video)
                            } else {
                                // The positive button only requests the permission without calling
                                // action; cancel delivers the null video.
                                current.alertCompat(R.string.video_requires_storage_permission) {
                                    setPositiveButton {
                                        current.askPermissions(0, Permissions.MediaPermissions.videoPermission)
                                    }
                                    setCancelButton { action(video) }
                                }.display()
                            }
                        }

                    // null means no error, so the failure handler below does nothing.
                    null
                } catch (t: Throwable) {
                    if (t is CancellationException)
                        throw t

                    logThrowable(6, t)
                    t
                }

                // After a thrown failure, action(null) runs only while the progress dialog is
                // still showing.
                if (error != null && progressRef.get()?.isShowing == true)
                    runOnUi {
                        progressRef.get()?.dismissSafely()
                        action(null)
                    }
            }
        }

        /**
         * date holds epoch milliseconds, 0 until it is read, and is mutable so getExternal can
         * fill it in. duration is in milliseconds, and width and height are already swapped for
         * the rotation.
         */
        class VideoMetadata(var date: Long, val duration: Long, val orientation: Int, val width: Int, val height: Int,
            val codec: String? = null)

        /**
         * uri points at the stored video and thumbUri at its cached JPEG; getExternal passes the
         * media name as originalPath and sets id from the media lookup.
         */
        class VideoResult(
            var uri: Uri,
            var thumbUri: Uri,
            var originalPath: String? = null,
            var id: Int = 0,
            val metadata: VideoMetadata
        )
    }

    /**
     * Every URI and mode is served by the same file, opened read-write. An IOException is logged
     * and rethrown as FileNotFoundException with the URI path; other throwables propagate.
     */
    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        try {
            val sharedVideoFolder = File(context!!.filesDir, SHARED_VIDEOS_DIR).apply { mkdirs() }

            // The current file is reused while it exists; otherwise shared_videos/video is created
            // if needed and observers of contentUri are notified.
            if (currentVideoFile == null || currentVideoFile?.exists() != true) {
                val videoFile = File(sharedVideoFolder, VIDEO_FILE_NAME)

                if (!videoFile.exists()) {
                    videoFile.createNewFile()
                    context!!.contentResolver.notifyChange(contentUri, null)
                }

                currentVideoFile = videoFile
            }

            return ParcelFileDescriptor.open(currentVideoFile, ParcelFileDescriptor.MODE_READ_WRITE)
        } catch (t: Throwable) {
            when (t) {
                is CancellationException -> throw t
                is IOException -> {
                    logIt(6, t)
                    throw FileNotFoundException(uri.path)
                }
                else -> throw t
            }
        }
    }

    override fun getType(uri: Uri) = MIME_TYPE_VIDEO

    override fun onCreate(): Boolean {
        // The authority is the package name with ".video" appended, and the path is the shared
        // videos folder.
        contentUri = parseUri("content://${context!!.packageName}.video/$SHARED_VIDEOS_DIR/")
        return true
    }
}
