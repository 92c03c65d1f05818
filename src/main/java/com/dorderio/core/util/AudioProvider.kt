/*
 * Imports audio picked from other apps, copying it into app storage or a public recordings folder
 * and reading its duration and recording date. fetchAudio is the activity-side entry point: it
 * checks permissions, shows a progress dialog, runs getExternal in the background and hands the
 * result to the callback on the UI thread. getExternal resolves the URI through MediaProvider,
 * tries store on the resolved path, then on a fallback, and fills in the id and date. store
 * deletes older temporary copies, then uses a directly readable file or copies the content into a
 * new file. Its metadata comes from getMetadataFromFile, which rejects files without a positive
 * duration.
 */
package com.dorderio.core.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.annotation.StringRes
import androidx.documentfile.provider.DocumentFile
import com.dorderio.businesscards.R
import com.dorderio.core.base.appFilesDir
import com.dorderio.core.base.getStorageDir
import com.dorderio.core.base.getStringRes
import com.dorderio.core.util.Permissions.MediaPermissions
import androidx.core.net.toUri
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException

object AudioProvider {
    const val requestCode = 97
    /**
     * Marks copies in the shared folder that clearSharedAudio may delete; isTemp tests it against
     * the last path segment only.
     */
    const val tempPrefix = "temp_"
    const val sharedDirName = "shared_audio"
    const val audioMimeType = "audio/*"

    /**
     * id stays 0 from store until getExternal copies the media id into it.
     */
    class AudioFile(
        var uri: Uri,
        var id: Int = 0,
        val metadata: AudioMetadata
    )

    /**
     * date is mutable so getExternal can replace a zero date; both values are milliseconds, as
     * produced by readMetadata.
     */
    class AudioMetadata(var date: Long, val duration: Long)

    /** Whether [url] names one of the temporary copies in the shared audio folder. */
    @JvmStatic
    fun isTemp(url: String): Boolean = url.substringAfterLast(File.separatorChar).startsWith(tempPrefix)

    /**
     * API levels above 30 use the recordings directory, older ones the podcasts directory.
     */
    suspend fun getAudioDirectory(context: Context): File? {
        return context.getStorageDir(
            if (Build.VERSION.SDK_INT > 30)
                Environment.DIRECTORY_RECORDINGS
            else
                Environment.DIRECTORY_PODCASTS
        )
    }

    /**
     * Deletes the temporary copies in the shared audio folder.
     */
    fun clearSharedAudio(context: Context? = null) {
        // Without a context the folder is resolved from appFilesDir().
        val dir = File(context?.filesDir ?: appFilesDir(), sharedDirName)
        if (dir.isDirectory)
            // list() may return null, hence the safe calls; "temp_a.mp3" is deleted while
            // "temp_temp_a.mp3" is kept.
            dir.list()?.asSequence()
                ?.filter { it.startsWith(tempPrefix) && !it.startsWith("$tempPrefix$tempPrefix") }
                ?.forEach { File(dir, it).delete() }
    }

    // Utils
    @JvmStatic
    fun fetchAudio(data: Intent?, activity: Activity, progressMessage: Int, forceRealPath: Boolean = false, action: (AudioFile?) -> Unit) {
        // Writing to the public folder needs both permissions; when either is missing only the
        // alert is shown, cancel reports null, and the positive button asks for permissions
        // without calling action.
        if (forceRealPath && (activity.isPermissionDenied(MediaPermissions.audioPermission) || activity.isPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
            activity.alertCompat(R.string.audio_requires_storage_permission) {
                setPositiveButton {
                    activity.askPermissions(0, MediaPermissions.audioPermission, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
                setCancelButton {
                    action(null)
                }
            }.showOrLog()
            return
        }

        // When no dialog can be created, action is never called.
        val dialog = activity.createProgressDialogFromIds(progressMessage) ?: return
        // The weak reference keeps the background task from holding the dialog alive.
        val reference = WeakReference(dialog)

        activity.doAsync(dispatcher = asyncDispatcher, scope = activity.asyncScope) {
            val error = try {
                // A null intent gives a null result without touching storage.
                val audio = data?.let { getExternal(it.intentUri!!, weakRef.get() ?: return@doAsync, forceRealPath) }
                // A permission prompt is shown only when nothing was stored and audio access is
                // denied.
                val permissionError = audio == null &&
                        (weakRef.get() ?: return@doAsync).isPermissionDenied(MediaPermissions.audioPermission)

                audio?.let { weakRef.get()?.scanMedia(it.uri) }

                // Once the dialog is no longer showing, the result is dropped and action is not
                // called.
                if (reference.get()?.isShowing == true) {
                    uiThread { currentActivity ->
                        reference.get()?.dismissSafely()
                        if (!permissionError)
                            action(audio)
                        else {
                            currentActivity.alertCompat(R.string.audio_requires_storage_permission) {
                                setPositiveButton {
                                    currentActivity.askPermissions(0, MediaPermissions.audioPermission)
                                }
                                setCancelButton {
                                    // audio is null on this path, so cancelling reports null.
                                    action(audio)
                                }
                            }.showOrLog()
                        }
                    }
                }
                null
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                logThrowable(6, t)
                t
            }

            // Failures follow the same dialog check as success and report null.
            if (error != null && reference.get()?.isShowing == true) {
                uiThread {
                    reference.get()?.dismissSafely()
                    action(null)
                }
            }
        }
    }

    // Intents
    @JvmStatic
    fun createPackageIntent(packageName: String): Intent = createPickIntent().setPackage(packageName)
    fun createPickIntent(): Intent = Intent(Intent.ACTION_GET_CONTENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setDataAndType(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioMimeType)

    @JvmStatic
    fun createChooserIntent(@StringRes titleId: Int): Intent = Intent.createChooser(createPickIntent(), getStringRes(titleId))

    // Getters
    /**
     * Stores the audio behind an external [uri] locally (returns `null` if it couldn't be stored).
     */
    suspend fun getExternal(uri: Uri, context: Context, forceRealPath: Boolean): AudioFile? {
        // media carries the resolved path, id and date; e is an optional problem reported below.
        val (media, e) = MediaProvider.getMedia(uri, context)

        // A resolved path that is empty or equal to the URI's own path adds nothing, so the URI is
        // stored as given; otherwise the real path is tried first.
        val nonRelativeUri = if (media.path.isEmpty() || media.path == uri.path) uri else media.path.toUri()
        // A failure is logged at a lower level when a path exists, because a second attempt
        // follows.
        val level = if (media.path.isEmpty()) 6 else 5

        // The fallback swaps sources: if the first try used the resolved path, it retries with the
        // original URI; if the paths were equal, it retries with the path as a URI.
        val audio = store(nonRelativeUri, context, forceRealPath, level) ?: media.path.takeIf { it.isNotEmpty() }?.let { path ->
            store(if (path != uri.path) uri else path.toUri(), context, forceRealPath)
        }

        // The problem from getMedia goes to error when nothing was stored, otherwise to warn.
        e?.let { if (audio == null) error(it) else warn(it) }

        audio?.id = media.id
        // A zero date means none was parsed; the media date is used when positive, otherwise the
        // current time.
        audio?.metadata?.takeIf { it.date == 0L }?.let {
            it.date = if (media.date > 0L) media.date else System.currentTimeMillis()
        }

        return audio
    }

    /**
     * Any IOException, including a zero duration, becomes null; the date is never read here.
     */
    fun getMetadataFromPath(path: String, retriever: MediaMetadataRetriever? = null): AudioMetadata? {
        return try {
            getMetadataFromFile(File(path), retriever)
        } catch (e: IOException) {
            warn(e)
            null
        }
    }

    @Throws(IOException::class)
    fun getMetadataFromFile(file: File, retriever: MediaMetadataRetriever? = null, includeDate: Boolean = false): AudioMetadata {
        // A caller-supplied retriever is left for the caller to release; otherwise a new one is
        // created and released while locking MediaProvider.
        return retriever?.let { readMetadata(file, it, includeDate, false) }
            ?: synchronized(MediaProvider) {
                readMetadata(file, MediaMetadataRetriever(), includeDate, true)
            }
    }

    @Throws(IOException::class)
    fun readMetadata(file: File, metadataRetriever: MediaMetadataRetriever, includeDate: Boolean, releaseRetriever: Boolean): AudioMetadata {
        // The finally block releases an owned retriever even when reading throws.
        try {
            // The retriever reads from the stream's file descriptor; the stream is closed once the
            // data source is set.
            file.inputStream().use { metadataRetriever.setDataSource(it.fd) }

            val date = if (includeDate) parseTimestamp(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE)) else 0L
            // The duration is parsed as a Double and truncated, so "1234.7" gives 1234; a missing
            // value gives 0.
            val duration = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toDouble()?.toLong() ?: 0L

            // A duration of 0 becomes an IOException, which store turns into a null result.
            return if (duration > 0L)
                AudioMetadata(date, duration)
            else
                throw IOException("Invalid audio metadata for ${file.path}: duration $duration")
        } finally {
            if (releaseRetriever)
                metadataRetriever.release()
        }
    }

    /**
     * Tries the compact form with a T separator in UTC first, then a space-separated year, month
     * and day in the default zone. parse ignores trailing text such as fractions or zone suffixes.
     * Any other text, or null, gives 0.
     */
    fun parseTimestamp(date: String?): Long =
        (date?.let {
            kotlin.runCatching { SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(it) }
                .getOrElse { e ->
                    if (e is CancellationException) throw e
                    logThrowable(5, e)
                    null
                }
                ?: kotlin.runCatching { SimpleDateFormat("yyyy MM dd", Locale.US).parse(it) }
                    .getOrElse { e ->
                        if (e is CancellationException) throw e
                        logThrowable(6, e)
                        null
                    }
        })?.time ?: 0L

    suspend fun store(uri: Uri, context: Context, forceRealPath: Boolean, ioExceptionLogLevel: Int = 6): AudioFile? {
        return try {
            // Every call deletes earlier temporary copies before writing a new one.
            clearSharedAudio(context)

            // Non-content URIs are used as plain files. A content path with exactly one segment
            // before "/storage/" is read directly when readable, so "/x/storage/a.mp3" becomes
            // "/storage/a.mp3". Anything else is copied.
            val audioFile = when {
                !uri.toString().startsWith("content://") -> File(uri.path!!)
                // Paths such as /<volume>/storage/... may point to a file that can be read directly
                uri.path!!.matches(Regex("/?[^/]+?/storage/.+"))
                        && File(uri.path!!.replaceBefore("/storage/", "")).let { it.exists() && it.canRead() } ->
                    File(uri.path!!.replaceBefore("/storage/", ""))
                else -> {
                    val source = DocumentFile.fromSingleUri(context, uri)
                    // Name sources in order are the document's display name, then its document id
                    // or path, then the whole URI string, keeping only the text after the last
                    // separator.
                    var filename = (source?.name
                        ?: DocumentsContract.isDocumentUri(context, uri).let {
                            if (it)
                                getDocumentIdOrPath(uri)
                            else
                                uri.toString()
                        }).substringAfterLast(File.separatorChar)

                    // Blank or dot names would name no usable file, so a timestamped name replaces
                    // them.
                    if (filename.trim().isEmpty() || filename == "." || filename == "..")
                        filename = "AUDIO_${SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault()).format(Date())}"

                    // A name without an extension gets ".mp3", so "voice" becomes "voice.mp3".
                    if (!filename.contains('.'))
                        filename += ".mp3"

                    // Temporary copies get the prefix so clearSharedAudio can remove them; files
                    // in the public directory keep their plain name.
                    val target = if (!forceRealPath) {
                        File(File(context.filesDir, sharedDirName), "$tempPrefix$filename")
                    } else {
                        File(getAudioDirectory(context), filename)
                    }

                    uri.copyUriToFile(target, context, source)

                    target
                }
            }

            // The date is read from the file here; the id is filled in later by getExternal.
            AudioFile(
                audioFile.fileToUri(),
                0,
                getMetadataFromFile(audioFile, null, true)
            )
        } catch (e: IOException) {
            // Returns null on an IOException, including invalid metadata, logging it at the level
            // the caller chose.
            logThrowable(ioExceptionLogLevel, e)
            null
        }
    }
}
