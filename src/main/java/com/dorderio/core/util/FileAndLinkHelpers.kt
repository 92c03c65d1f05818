package com.dorderio.core.util

import android.app.ActivityManager
import android.app.DownloadManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.fragment.app.Fragment
import com.dorderio.businesscards.R
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/*
 * Local files (deleting, copying to content URIs, names), links (telling web links from local
 * paths) and the system services for downloads and connectivity.
 */

// Deleting

/** Deletes the file, logging a failure instead of throwing; false when it could not be deleted. */
fun File?.deleteSafely(): Boolean =
    try {
        this != null && (!exists() || delete())
    } catch (e: SecurityException) {
        logIt(Log.WARN, e)
        false
    }

/** Deletes the file without logging anything. */
fun File?.deleteQuietly(): Boolean =
    try {
        this != null && delete()
    } catch (e: SecurityException) {
        false
    }

/** Deletes [file] only when it lies inside the folder at [folderPath]. */
fun deleteIfInFolder(file: File, folderPath: String): Boolean {
    val folder = File(folderPath).canonicalPath + File.separator
    return file.canonicalPath.startsWith(folder) && file.deleteSafely()
}

/** Deletes the file only when it lies inside the temporary folder at [tempFolderPath]. */
fun File.deleteIfInTempFolder(tempFolderPath: String): Boolean = deleteIfInFolder(this, tempFolderPath)

/**
 * Removes a temporary render output: [file] when it lies in the app's cache, else the document at
 * [uri] that was created for it.
 */
fun ContentResolver.deleteIfInTempFolder(file: File?, uri: Uri?) {
    try {
        if (file != null && file.path.contains("${File.separator}cache${File.separator}"))
            file.deleteSafely()
        else if (uri != null && uri.scheme == ContentResolver.SCHEME_CONTENT)
            delete(uri, null, null)
    } catch (e: Exception) {
        logIt(Log.WARN, e)
    }
}

// Copying to a content URI (a document the user picked)

/** Writes the file's bytes to [uri]; false when nothing could be written. */
fun ContentResolver.copyToUri(file: File, uri: Uri?): Boolean {
    if (uri == null)
        return false
    return try {
        val output = openOutputStream(uri, "wt") ?: return false
        output.use { out -> file.inputStream().use { it.copyTo(out) } }
        true
    } catch (e: IOException) {
        logIt(Log.WARN, e)
        false
    } catch (e: SecurityException) {
        logIt(Log.WARN, e)
        false
    }
}

fun copyPdfToUri(contentResolver: ContentResolver, file: File, toUri: Uri?): Boolean = contentResolver.copyToUri(file, toUri)

fun copyFileToUri(contentResolver: ContentResolver, file: File, uri: Uri?): Boolean = contentResolver.copyToUri(file, uri)

// Names and paths

private fun String.lastSegment(): String =
    substringBefore('?').substringBefore('#').trimEnd('/').substringAfterLast('/')

/** The file name at the end of a link or path, without query, e.g. "a.pdf" for ".../a.pdf?x=1". */
fun fileNameOf(url: String): String = Uri.decode(url.lastSegment())

val String.fileNameOf: String
    get() = fileNameOf(this)

fun fileNameFromUrl(url: String): String = fileNameOf(url)

val String.fileNameFromUrl: String
    get() = fileNameOf(this)

/** The name of the folder a link's file is kept in: its host and the path up to the file. */
val String.folderNameOf: String
    get() {
        val uri = Uri.parse(this)
        val path = (uri.path ?: "").trim('/').substringBeforeLast('/', "")
        return listOfNotNull(uri.host, path.takeIf { it.isNotEmpty() }).joinToString("_").replace('/', '_').ifEmpty { "files" }
    }

fun String.asUri(): Uri = Uri.parse(this)

fun fileUri(file: File): Uri = Uri.fromFile(file)

/** The content the intent points at. */
fun Intent.extractUri(): Uri? = getIntentUri()

/** The link without its query and fragment; null when nothing is left. */
fun String.extractBaseUrl(): String? = substringBefore('?').substringBefore('#').takeIf { it.isNotBlank() }

/** A path for storing: file URIs become their path, anything else stays as it is. */
fun String.asStoragePath(): String = if (startsWith("file://")) Uri.parse(this).path ?: this else this

fun String.encode(): String = asStoragePath()

/** The file lies in this app's own storage (internal or app-specific external). */
fun File.isInAppStorage(): Boolean {
    val appPackage = R::class.java.name.substringBeforeLast('.')
    val path = absoluteFile.path
    return path.contains("${File.separator}$appPackage${File.separator}") || path.endsWith("${File.separator}$appPackage")
}

// Links

/** A web link (http or https). */
val String.isUrl: Boolean
    get() = startsWith("http://", true) || startsWith("https://", true)

@JvmName("isUrlOf")
fun String.isUrl(): Boolean = isUrl

val String.isWebUrl: Boolean
    get() = isUrl

@JvmName("isWebUrlOf")
fun isWebUrl(url: String?): Boolean = url?.isUrl == true

fun isRemoteUrl(url: String?): Boolean = url?.isUrl == true

/** A web link, or a bare address such as "www.example.com/file.pdf". */
fun String.looksLikeUrl(): Boolean =
    isUrl || trim().let { !it.contains(' ') && Regex("^[\\w-]+(\\.[\\w-]+)+(/\\S*)?$").matches(it) }

// Connections

/** Closes the connection's streams and disconnects it, off the main thread; gives the failure, if any. */
suspend fun HttpURLConnection.closeConnection(): Throwable? = withContext(Dispatchers.IO) {
    var failure: Throwable? = null
    try {
        inputStream?.close()
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        // The input stream may never have been opened, or the request failed; nothing to close.
    }
    try {
        errorStream?.close()
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        failure = e
    }
    try {
        disconnect()
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        failure = e
    }
    failure?.let { logIt(Log.DEBUG, it) }
    failure
}

// System services

val Context.downloadManager: DownloadManager
    @JvmName("downloadManagerOfContext")
    get() = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

fun getDownloadManager(context: Context): DownloadManager = context.downloadManager

fun downloadManagerOf(context: Context): DownloadManager = context.downloadManager

val Context.connectivityManager: ConnectivityManager
    @JvmName("connectivityManagerOfContext")
    get() = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

fun getConnectivityManager(context: Context): ConnectivityManager = context.connectivityManager

fun Context.activityManager(): ActivityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

// Connectivity

/** A network is connected and, where the platform can tell, validated as reaching the internet. */
@Suppress("DEPRECATION")
fun Context.isOnline(): Boolean {
    val manager = applicationContext.connectivityManager
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val capabilities = manager.activeNetwork?.let { manager.getNetworkCapabilities(it) }
        capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    } else
        manager.activeNetworkInfo?.isConnected == true
}

suspend fun Context.checkNetworkAvailable(): Boolean = withContext(Dispatchers.IO) { isOnline() }

/** Checks the connection in the fragment's scope and tells [callback] on the main thread. */
fun Fragment.checkConnection(callback: (Boolean) -> Unit) = checkFragmentNetworkAvailable(callback)

/** Tells [callback] whether the device is online; false at once without a context. */
fun Context?.checkInternetConnection(callback: (Boolean) -> Unit) = isNetworkAvailable(callback = callback)

fun Context?.checkInternet(callback: (Boolean) -> Unit) = isNetworkAvailable(callback = callback)

// Download bookkeeping

/** Runs [clear], which drops the preferences kept for a download; with [inBackground] off the main thread. */
fun Context.clearDownloadPrefs(inBackground: Boolean = false, clear: Context.() -> Unit) {
    if (inBackground)
        appWideScope.launchLogging(Dispatchers.IO, { clear() })
    else
        clear()
}
