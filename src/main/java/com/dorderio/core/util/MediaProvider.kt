package com.dorderio.core.util

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.media.MediaScannerConnection
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Base of the app's media content providers: they serve one shared file through [openFile], so
 * the data operations of [ContentProvider] are not supported. The companion looks up media that
 * other apps hand over and is the lock around [android.media.MediaMetadataRetriever] use.
 */
abstract class MediaProvider : ContentProvider() {

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    companion object {
        /** Held while a media retriever works, so only one decodes at a time. */
        val lock: Any
            get() = this

        /**
         * What the media store knows of a file: its [path] ("" when unknown), display [name],
         * media store [id] (0 when unknown) and the [date] it was added in milliseconds (0 when
         * unknown).
         */
        class Media(val path: String, val name: String?, val id: Int, val date: Long)

        /**
         * Looks [uri] up in the media store. The failure, if any, comes second; the media then
         * only has what the uri itself tells.
         */
        suspend fun getMediaInfo(uri: Uri, context: Context): Pair<Media, Throwable?> = withContext(Dispatchers.IO) {
            val fallback = Media(if (uri.scheme == "file") uri.path ?: "" else "", uri.lastPathSegment, 0, 0L)
            try {
                val projection = arrayOf(
                    MediaStore.MediaColumns._ID,
                    MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.DATE_ADDED
                )
                val media = if (uri.scheme == "content")
                    context.contentResolver.query(uri, projection, null, null, null)?.use { c ->
                        if (!c.moveToFirst())
                            null
                        else {
                            fun column(name: String) = c.getColumnIndex(name).takeIf { it >= 0 && !c.isNull(it) }
                            Media(
                                column(MediaStore.MediaColumns.DATA)?.let { c.getString(it) } ?: "",
                                column(MediaStore.MediaColumns.DISPLAY_NAME)?.let { c.getString(it) } ?: fallback.name,
                                column(MediaStore.MediaColumns._ID)?.let { c.getLong(it).toInt() } ?: 0,
                                column(MediaStore.MediaColumns.DATE_ADDED)?.let { c.getLong(it) * 1000L } ?: 0L
                            )
                        }
                    }
                else
                    null
                Pair(media ?: fallback, null)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                Pair(fallback, t)
            }
        }

        suspend fun getMedia(uri: Uri, context: Context): Pair<Media, Throwable?> = getMediaInfo(uri, context)
    }
}

/** The document id of a document [uri], else its path, else the whole uri. */
fun getDocumentIdOrPath(uri: Uri): String =
    try {
        DocumentsContract.getDocumentId(uri)
    } catch (e: IllegalArgumentException) {
        uri.path ?: uri.toString()
    }

/** Copies the content behind this uri into [file]. */
suspend fun Uri.copyUriToFile(file: File, context: Context, document: DocumentFile?): Long = withContext(Dispatchers.IO) {
    val uri = this@copyUriToFile
    val input = context.contentResolver.openInputStream(uri) ?: throw IOException("Cannot read $uri")
    input.use { writeStreamToFile(it, file, uri, document, document?.length() ?: -1L) }
}

/** Tells the media store about the file behind a file [uri], so galleries list it. */
fun Context.scanMedia(uri: Uri) {
    if (uri.scheme == "file")
        uri.path?.let { MediaScannerConnection.scanFile(this, arrayOf(it), null, null) }
}
