package com.dorderio.app.utilities

import android.webkit.MimeTypeMap
import java.util.Locale

/*
 * Image URLs of the app's storage keep each size of an image in a folder named after the size,
 * next to the original: ".../123/logo.png" is the original, ".../123/thumb/logo.png" its
 * thumbnail. Sizes are given as folders with slashes, e.g. "/thumb/", "/mobile/", "/tab/",
 * "/web/", "/largeweb/", "/original/" or a pixel width such as "/877/".
 */

private val namedSizes = setOf("original", "thumb", "mobile", "tab", "web", "largeweb")

private fun isNumeric(name: String) = name.isNotEmpty() && name.all(Char::isDigit)

private fun isSizeFolder(name: String, above: String) = name in namedSizes || isNumeric(name) && isNumeric(above)

/**
 * Splits a URL into the part before the file name, the file name and any query or fragment.
 */
private fun String.splitFileName(): Triple<String, String, String> {
    val end = indexOfAny(charArrayOf('?', '#')).takeIf { it >= 0 } ?: length
    val path = substring(0, end)
    val slash = path.lastIndexOf('/')
    return Triple(path.substring(0, slash + 1), path.substring(slash + 1), substring(end))
}

/**
 * The URL of this image in the [size] folder, replacing the size folder it is in.
 */
fun String.withSizeFolder(size: String): String {
    val folder = size.trim('/')
    val (dir, file, rest) = splitFileName()
    if (dir.isEmpty()) return this
    val parent = dir.removeSuffix("/").substringAfterLast('/')
    val above = dir.removeSuffix("/").substringBeforeLast('/', "").substringAfterLast('/')
    val base = if (isSizeFolder(parent, above)) dir.removeSuffix("/").substringBeforeLast('/') + "/" else dir
    return if (folder.isEmpty()) "$base$file$rest" else "$base$folder/$file$rest"
}

/**
 * The URL without the [size] folder, when the image is in it.
 */
fun String.withoutSizeFolder(size: String): String {
    val (dir, file, rest) = splitFileName()
    val parent = dir.removeSuffix("/").substringAfterLast('/')
    return if (parent == size.trim('/')) dir.removeSuffix("/").substringBeforeLast('/') + "/" + file + rest else this
}

@JvmName("withSizeFolderOf")
fun withSizeFolder(url: String, size: String): String = url.withSizeFolder(size)

fun insertUrlFolder(url: String, size: String): String = url.withSizeFolder(size)

fun sizedImageUrl(url: String, size: String): String = url.withSizeFolder(size)

fun String.insertPathSegment(size: String): String = withSizeFolder(size)

fun String.replaceSegment(size: String): String = withSizeFolder(size)

fun String.replaceSizeSegment(size: String): String = withSizeFolder(size)

fun String.replaceThumbSegment(size: String): String = withSizeFolder(size)

fun String.withSizePath(size: String): String = withSizeFolder(size)

fun String.withSizeSegment(size: String): String = withSizeFolder(size)

fun String.withUrlSegment(size: String): String = withSizeFolder(size)

fun String.withMobileSegment(size: String): String = withSizeFolder(size)

fun String.replaceUrlPath(size: String): String = withSizeFolder(size)

fun String.toLargeUrl(size: String): String = withSizeFolder(size)

fun String.withVersion(size: String): String = withSizeFolder(size)

fun String.sized(size: String): String = withSizeFolder(size)

fun String.trimTabPath(size: String): String = withoutSizeFolder(size)

fun String.removeSegment(size: String): String = withoutSizeFolder(size)

fun String.withoutSegment(size: String): String = withoutSizeFolder(size)

/**
 * The URL of a variant of this image: a size folder ("/thumb/"), or another file name in the same
 * folder (e.g. a cropped copy).
 */
fun String.withVariant(variant: String): String =
    if (variant.startsWith('/') && variant.endsWith('/')) withSizeFolder(variant)
    else splitFileName().let { (dir, _, rest) -> if (dir.isEmpty() || variant.isEmpty()) this else "$dir$variant$rest" }

/**
 * A URL as the app loads it: trimmed, with a scheme, and with spaces encoded.
 */
fun normalizeUrl(url: String): String {
    val trimmed = url.trim().replace(" ", "%20")
    return when {
        trimmed.startsWith("//") -> "https:$trimmed"
        trimmed.isEmpty() || trimmed.contains("://") || trimmed.startsWith("data:") || trimmed.startsWith("file:") || trimmed.startsWith("content:") -> trimmed
        else -> "https://$trimmed"
    }
}

/**
 * The web address of a picture as an image URL to load: normalised and without the size folder it
 * was shown in, so the original is loaded.
 */
fun String.toImageUrl(): String = normalizeUrl(this).withSizeFolder("")

/**
 * The MIME type of files with this extension, e.g. "image/png" for "png"; null when unknown.
 */
fun mimeTypeForExtension(extension: String?): String? {
    val ext = extension?.trim()?.removePrefix(".")?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() } ?: return null
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: when (ext) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "gif" -> "image/gif"
        "webp" -> "image/webp"
        "svg" -> "image/svg+xml"
        "pdf" -> "application/pdf"
        "mp4", "m4v" -> "video/mp4"
        "mov" -> "video/quicktime"
        "webm" -> "video/webm"
        "zip" -> "application/zip"
        "json" -> "application/json"
        else -> null
    }
}
