/*
 * Reads the device MediaStore for audio, images and videos, turns each cursor row into an asset
 * Media and puts it at the front of a list that the caller supplies or that is created fresh. Rows
 * the list already contains are skipped. Each fetch returns null, without querying, when its media
 * permission is denied. A failing row is logged and skipped, but cancellation is rethrown. The
 * video fetch also loads metadata for its first N entries on IO tasks and blocks the calling
 * thread until they finish, counting them under MetadataLock; updateVideoDimensions fills missing
 * dimensions and swaps them for rotated videos.
 */
package com.dorderio.app.utilities.editor

import android.content.Context
import android.provider.MediaStore
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.core.util.Permissions
import com.dorderio.core.util.VideoProvider
import com.dorderio.core.util.ioScope
import com.dorderio.core.util.isPermissionDenied
import com.dorderio.core.util.launchTask
import com.dorderio.core.util.lifecycleScopeOf
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.verbose
import java.util.concurrent.CancellationException

/**
 * Selection arguments for the restricted image query; fetchDeviceImages builds one '?' placeholder
 * per entry, so adding a type here widens the query with no other change.
 */
@JvmField
val imageMimeTypes = arrayOf("image/png", "image/gif", "image/bmp", "image/tiff", "image/x-icon", "image/webp")

/**
 * The query is sorted by ascending _ID and each row is inserted at index 0, so the newest IDs come
 * first and any items passed in end up after the new ones. Whether a row counts as a duplicate
 * depends on Media's equality.
 */
fun Context.fetchDeviceAudio(media: MutableList<Media> = mutableListOf()): List<Media>? {
    if (isPermissionDenied(Permissions.MediaPermissions.audioPermission))
        return null

    val projection = arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DATE_MODIFIED)
    val audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
    // A null cursor skips the loop and returns the list unchanged rather than null.
    val c = contentResolver.query(audioUri, projection, null, null, MediaStore.Audio.Media._ID)

    c?.run {
        while (moveToNext()) {
            try {
                val id = getInt(getColumnIndexOrThrow(MediaStore.Audio.Media._ID))
                // DATE_MODIFIED is in seconds, so it is scaled to milliseconds below, for example
                // 1500 becomes 1500000. A value of zero or less falls back to the current time.
                val epoch = getInt(getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED)).toLong()
                // A null DATA column becomes an empty string, so the three path fields set below
                // are never null here.
                val path = getString(getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)).orEmpty()

                Media(Media.typeAsset).apply {
                    assetId = id.toString()
                    this.epochDate = if (epoch > 0) epoch * 1000 else System.currentTimeMillis()
                    mediaId = path
                    url = path
                    fileUrl = path
                }.let {
                    if (it !in media)
                        media.add(0, it)
                }
            } catch (e: Throwable) {
                // Rethrown so that cancelling an enclosing coroutine is not swallowed by the
                // per-row catch.
                if (e is CancellationException)
                    throw e
                logThrowable(5, e)
            }
        }
        verbose("audio files fetched: ${media.size}")
        close()
    }

    return media
}

fun Context.fetchDeviceImages(transparentImagesAndSvgsOnly: Boolean, media: MutableList<Media> = mutableListOf()): List<Media>? {
    if (isPermissionDenied(Permissions.MediaPermissions.imagesPermission))
        return null

    val projection = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT)
    val imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    // With the six listed types this yields "?,?,?,?,?,?", matching selectionArgs one to one.
    val qm = imageMimeTypes.map { '?' }.joinToString(",")
    val selection = if (transparentImagesAndSvgsOnly) "mime_type in ($qm)" else null
    val selectionArgs = if (transparentImagesAndSvgsOnly) imageMimeTypes else null
    val c = contentResolver.query(imagesUri, projection, selection, selectionArgs, MediaStore.Images.Media._ID)

    c?.run {
        while (moveToNext()) {
            try {
                val id = getInt(getColumnIndexOrThrow(MediaStore.Images.Media._ID))
                val path = getString(getColumnIndexOrThrow(MediaStore.Images.Media.DATA)).orEmpty()
                val orientation = getInt(getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION))
                // DATE_TAKEN is already in milliseconds, so unlike the audio and SVG dates it is
                // not multiplied by 1000.
                val epoch = getLong(getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN))
                val width = getInt(getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH))
                val height = getInt(getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT))

                // The stored width and height ignore rotation. A 4000x3000 row with orientation 90
                // becomes 3000x4000.
                val (actualWidth, actualHeight) = if (orientation == 90 || orientation == 270)
                    height to width
                else
                    width to height

                Media(Media.typeAsset).apply {
                    assetId = id.toString()
                    this.epochDate = if (epoch > 0) epoch else System.currentTimeMillis()
                    mediaId = path
                    url = path
                    fileUrl = path
                    size = Size(actualWidth.toFloat(), actualHeight.toFloat())
                    originalSize = size.copy()
                    this.orientation = orientation
                }.let {
                    if (it !in media)
                        media.add(0, it)
                }
            } catch (e: Throwable) {
                if (e is CancellationException)
                    throw e
                logThrowable(5, e)
            }
        }
        verbose("images fetched: ${media.size}")
        close()
    }

    // SVGs are read from the Files table by MIME type, only in restricted mode. Because they are
    // prepended after the raster images, they end up at the front of the result. They get no
    // orientation swap.
    if (transparentImagesAndSvgsOnly) {
        val columns = arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DATE_ADDED, MediaStore.Files.FileColumns.WIDTH, MediaStore.Files.FileColumns.HEIGHT)
        val uri = MediaStore.Files.getContentUri("external")
        val c = contentResolver.query(uri, columns, MediaStore.Files.FileColumns.MIME_TYPE + "=?", arrayOf("image/svg+xml"), MediaStore.Files.FileColumns._ID)
        c?.run {
            while (moveToNext()) {
                try {
                    val id = getInt(getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID))
                    // DATE_ADDED is in seconds, so it gets the same ×1000 scaling as the audio
                    // dates.
                    val epoch = getInt(getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED)).toLong()
                    val width = getInt(getColumnIndexOrThrow(MediaStore.Files.FileColumns.WIDTH))
                    val height = getInt(getColumnIndexOrThrow(MediaStore.Files.FileColumns.HEIGHT))
                    val path = getString(getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)).orEmpty()

                    Media(Media.typeAsset).apply {
                        confirmedExtension = "svg"
                        assetId = id.toString()
                        this.epochDate = if (epoch > 0) epoch * 1000 else System.currentTimeMillis()
                        mediaId = path
                        url = path
                        fileUrl = path
                        size = Size(width.toFloat(), height.toFloat())
                        originalSize = size.copy()
                    }.let {
                        if (it !in media)
                            media.add(0, it)
                    }
                } catch (e: Throwable) {
                    if (e is CancellationException)
                        throw e
                    logThrowable(5, e)
                }
            }
            verbose("SVGs fetched: ${media.size}")
            close()
        }
    }

    return media
}

/**
 * caller supplies the task and lifecycle scope for the metadata loads. Because of the wait loop
 * below, this function does not return until those loads complete.
 */
fun <T: Any?> Context.fetchDeviceVideos(caller: T, itemsToInstantlyLoadMetadataFor: Int, media: MutableList<Media> = mutableListOf()): List<Media>? {
    if (isPermissionDenied(Permissions.MediaPermissions.videoPermission))
        return null

    val projection = arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT)
    val imagesUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    val c = contentResolver.query(imagesUri, projection, null, null, MediaStore.Video.Media._ID)

    c?.run {
        while (moveToNext()) {
            try {
                val id = getInt(getColumnIndexOrThrow(MediaStore.Video.Media._ID))
                val epoch = getLong(getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN))
                val width = getInt(getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH))
                val height = getInt(getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT))
                val path = getString(getColumnIndexOrThrow(MediaStore.Video.Media.DATA)).orEmpty()

                Media(Media.typeAsset).apply {
                    // The size is adjusted for the orientation later in [updateVideoDimensions]
                    justCreated = true
                    assetId = id.toString()
                    this.epochDate = if (epoch > 0) epoch else System.currentTimeMillis()
                    size = Size(width.toFloat(), height.toFloat())
                    originalSize = size.copy()
                    mediaId = path
                    url = path
                    fileUrl = path
                }.let {
                    // Rows whose stored width or height is zero or less are never added.
                    if (it !in media && width > 0 && height > 0)
                        media.add(0, it)
                }
            } catch (e: Throwable) {
                if (e is CancellationException)
                    throw e
                logThrowable(5, e)
            }
        }
        verbose("videos fetched: ${media.size}")
        close()
    }

    // Load the metadata of the first itemsToInstantlyLoadMetadataFor videos before returning
    var metadataLoads = 0

    // Indexes count from the front of the whole list, so the newest videos are loaded first. Items
    // passed in count too once they fall below the limit.
    media.forEachIndexed { index, video ->
        val mustLoadMetadata = synchronized(MetadataLock) {
            (index < itemsToInstantlyLoadMetadataFor).also {
                // The counter is raised here, before the task is launched, so the wait loop cannot
                // see zero while a load is still pending. With a limit of 3 and 10 videos, three
                // tasks run and the loop waits for the count to return to 0. A limit of zero or
                // less launches nothing and does not wait.
                if (it)
                    ++metadataLoads
            }
        }

        if (mustLoadMetadata) {
            caller.launchTask(scope = ioScope(), lifecycleScope = lifecycleScopeOf(caller)) {
                video.updateVideoDimensions()

                synchronized(MetadataLock) {
                    --metadataLoads
                }
            }
        }
    }

    // Block until all of those metadata loads have finished
    while (synchronized(MetadataLock) { metadataLoads } > 0)
        // Polls the shared counter every 100 ms.
        Thread.sleep(100)

    return media
}

/**
 * Returns true when the final width or height differs from the current size, and clears
 * justCreated in every case.
 */
fun Media.updateVideoDimensions(): Boolean {
    var width = size.widthValue.toInt()
    var height = size.heightValue.toInt()

    // Fall back to the video's metadata when the media store has no dimensions
    try {
        // If fileUrl is null, this throws inside the try. The error is logged and the rotation
        // swap below still runs on the stored values.
        val metadata = VideoProvider.getMetadata(fileUrl!!)

        // Metadata dimensions replace the stored ones only when either stored value is zero.
        if (metadata != null && (width == 0 || height == 0)) {
            width = metadata.width
            height = metadata.height
        }

        // Keeps the current orientation when no metadata was returned.
        orientation = metadata?.orientation ?: orientation
    } catch (e: Throwable) {
        if (e is CancellationException)
            throw e
        logThrowable(5, e)
    }

    // True for 90 and 270, so a 1920x1080 entry with orientation 90 becomes 1080x1920.
    if (orientation % 180 == 90) {
        // Rotated by 90 or 270 degrees, so swap width and height
        width = height.also { height = width }
    }

    // Compared before the assignments below overwrite size; in the 1920x1080 example this is true.
    val changed = width.toFloat() != size.widthValue || height.toFloat() != size.heightValue
    size.width = width.toFloat()
    size.height = height.toFloat()
    justCreated = false
    return changed
}
