package com.dorderio.app.utilities

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.security.NetworkSecurityPolicy
import androidx.annotation.RawRes
import com.dorderio.app.viewmodel.qrcode.QrViewField
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import java.io.File
import java.util.Locale

/**
 * Files the app keeps, their sizes as shown to the user, and the links it reads names and ids
 * from.
 */

private const val BYTES_PER_MB = 1024.0 * 1024.0

/** The app's cache folder, or null when the storage is not available. */
fun Context.fileCacheDir(): File? = (externalCacheDir ?: cacheDir)?.takeIf { it.exists() || it.mkdirs() }

/** Where shared content (content:// URIs) is copied before it is uploaded. */
fun contentUriFolderOf(context: Context): File = File(context.cacheDir, "temp_content_uri_folder").apply { mkdirs() }

/** A fresh folder in the cache for a PDF that is opened, converted or downloaded. */
fun Context.createTempPdfFile(): File =
    File(cacheDir, "pdf_temp/${System.currentTimeMillis()}_${(0..9999).random()}").apply { mkdirs() }

/** The folder of the user's PDFs in the app's documents. */
fun Activity.getPdfFolder(): File? =
    getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)?.let { File(it, "PDF") }?.takeIf { it.exists() || it.mkdirs() }

fun fileSizeOf(file: File): Long = if (file.exists()) file.length() else 0L

fun fileSizeInMb(file: File): Double = fileSizeOf(file) / BYTES_PER_MB

/** A size in bytes as megabytes with one decimal, e.g. "12.5"; "?" when unknown. */
fun fileSizeLabel(sizeInBytes: Long?): String =
    sizeInBytes?.let { String.format(Locale.getDefault(), "%.1f", it / BYTES_PER_MB) } ?: "?"

val File.displaySize: String get() = fileSizeLabel(fileSizeOf(this))

/** File name for a cached copy of the URL: its last path segment, made unique by the whole URL. */
fun String.cacheFileName(): String {
    val name = substringBefore('?').substringAfterLast('/').replace(Regex("[^A-Za-z0-9._-]"), "_")
    return "${hashCode().toUInt()}_$name"
}

/** The android.resource URI of a raw resource, e.g. to play a bundled video. */
fun getRawResourceUri(@RawRes resId: Int, context: Context): Uri =
    Uri.parse("${ContentResolver.SCHEME_ANDROID_RESOURCE}://${context.packageName}/$resId")

/** A stored URL without surrounding quotes and blanks. */
val String.cleanUrl: String get() = trim().removeSurrounding("\"").trim()

/** The URL with [segment] appended as a path, e.g. ".../logo.png" and "/tab/" give ".../logo.png/tab/". */
@JvmName("appendPathTo")
fun appendPath(url: String, segment: String): String =
    url.trimEnd('/') + "/" + segment.trim('/') + if (segment.endsWith('/')) "/" else ""

fun String.appendPath(segment: String): String = appendPath(this, segment)

/** http links are switched to https where the app may not use clear text. */
fun forceHttpsIfClearTextNotPermitted(url: String): String {
    val clearTextPermitted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
        NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted
    return if (!clearTextPermitted && url.startsWith("http://")) "https://" + url.removePrefix("http://") else url
}

private val youTubeIdPattern =
    Regex("""(?:youtube\.com/(?:watch\?(?:.*&)?v=|embed/|shorts/|v/)|youtu\.be/)([A-Za-z0-9_-]{11})""")

/** The video id of a YouTube link, or null when it is none. */
fun String.extractYouTubeId(): String? = youTubeIdPattern.find(this)?.groupValues?.get(1)

fun getYouTubeId(url: String): String? = url.extractYouTubeId()

// Digital card images ----------------------------------------------------------------------------

/** Name under which a card image of [field] is stored: the field and the image's file name. */
fun String?.getFileName(field: QrViewField): String? =
    this?.takeIf { it.isNotEmpty() }?.let { "${field.name.lowercase(Locale.ROOT)}_${it.substringBefore('?').substringAfterLast('/')}" }

/** Cache key of the image shown for [field]; changes whenever the image does. */
fun fieldImageKey(value: String?, field: QrViewField): String? = value.getFileName(field)

/** The image URL, carrying [key] so a replaced image is not served from the cache. */
fun cardImageUrl(url: String, key: String?): String =
    if (key == null || !url.startsWith("http")) url
    else url + (if ('?' in url) "&" else "?") + "v=" + key.hashCode().toUInt()

/** Title of the merge notification: the action and how many files wait in line. */
fun getQueueText(queueSize: Int): String =
    getStringRes(R.string.merge_pdfs) + if (queueSize > 1) " ($queueSize)" else ""
