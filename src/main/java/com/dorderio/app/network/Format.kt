package com.dorderio.app.network

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.dorderio.app.utilities.hasProAccess
import com.dorderio.app.utilities.isPdfUnlocked
import java.io.File
import java.util.Locale

/**
 * The file formats designs are downloaded, shared and converted in. Each has a default quality
 * and, where the user can choose, a higher one; the highest quality, animated formats and imported
 * projects need the paid plan.
 */
enum class Format(
    val extension: String,
    val mimeType: String,
    val displayName: String,
    val defaultQuality: String,
    val highQuality: String = defaultQuality,
    val maxQuality: String = highQuality,
    val isAnimated: Boolean = false,
    /** The format holds all pages in one file. */
    val isMultiPage: Boolean = false
) {
    PDF("pdf", "application/pdf", "PDF", "standard", "high", "print", isMultiPage = true),
    JPG("jpg", "image/jpeg", "JPG", "90", "100"),
    PNG("png", "image/png", "PNG", "1", "2"),
    GIF("gif", "image/gif", "GIF", "720p", "1080p", isAnimated = true),
    WEBM("webm", "video/webm", "WebM", "720p", "1080p", isAnimated = true),
    DOC("doc", "application/msword", "Word", "default", isMultiPage = true),
    DOCX("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "Word", "default", isMultiPage = true),
    PPT("ppt", "application/vnd.ms-powerpoint", "PowerPoint", "default", isMultiPage = true),
    PPTX("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation", "PowerPoint", "default", isMultiPage = true),
    AI("ai", "application/postscript", "Illustrator", "default", isMultiPage = true);

    /** The format's key, e.g. "pdf". */
    val key: String
        get() = name.lowercase(Locale.ROOT)

    val analyticsName: String
        get() = key

    val isVideo: Boolean
        get() = mimeType.startsWith("video/")

    /** The quality a download uses unless the user picks another. */
    val quality: String
        get() = defaultQuality

    /** Features of a design that the PDF permissions of a project list. */
    val printFeature: String
        get() = "${key}_print"

    val mergeFeature: String
        get() = "${key}_merge"

    private fun isCustomQuality(quality: String) = quality == highQuality && highQuality != defaultQuality ||
        quality == maxQuality && maxQuality != defaultQuality

    /**
     * Whether downloading in this format at [quality] needs the paid plan: for animated formats,
     * imported projects and qualities above the default, unless the user has it.
     */
    fun requiresUpgrade(isImported: Boolean, quality: String): Boolean =
        !hasProAccess() && (isAnimated || isImported || isCustomQuality(quality))

    /**
     * Whether a design with paid features needs the upgrade to be exported: unless the user has
     * the plan or the feature is free for now. [key] names the export and [forBadge] whether the
     * answer only marks a button; both leave the answer unchanged.
     */
    @Suppress("UNUSED_PARAMETER")
    fun requiresUpgrade(hasPaidFeatures: Boolean, key: String, forBadge: Boolean, isPro: Lazy<Boolean>, isFreeFeatureOn: Lazy<Boolean>): Boolean =
        hasPaidFeatures && !isPro.value && !isFreeFeatureOn.value

    /** Whether an imported PDF must be unlocked before it is exported or [merging] it. */
    @Suppress("UNUSED_PARAMETER")
    fun requiresUnlock(imported: Boolean, merging: Boolean = false): Boolean =
        imported && !isPdfUnlocked

    /** Whether exporting a PDF-based project in this format is only for the paid plan. */
    @Suppress("UNUSED_PARAMETER")
    fun isProOnly(isPdfBased: Boolean, key: String, forBadge: Boolean): Boolean =
        this == PDF && isPdfBased

    /**
     * Whether [feature] is locked for a project whose unlocked features are [formats]: it is
     * unless the user has a paid plan or the project unlocks it.
     */
    @Suppress("UNUSED_PARAMETER")
    fun isLocked(formats: Collection<String>?, feature: String, forBadge: Boolean, proUser: Boolean, proPlusUser: Boolean): Boolean =
        !proUser && !proPlusUser && formats?.contains(feature) != true

    /** Whether the PDF is made on the server: for imported projects and the print quality. */
    fun needsProcessing(imported: Boolean, quality: String): Boolean =
        this == PDF && (imported || quality == maxQuality)

    @Suppress("UNUSED_PARAMETER")
    fun needsProcessing(imported: Boolean, quality: String, forPrint: Boolean): Boolean =
        needsProcessing(imported, quality)

    /**
     * A new file named [name] with this format's extension: in [folder] when given, otherwise in
     * the user's Downloads. On Android 10 and later a Downloads entry is written through the
     * content URI that comes with it; the file then only names the entry's place.
     */
    fun createFile(context: Context, name: String, folder: File? = null): Pair<File, Uri?> {
        val fileName = "$name.$extension"

        if (folder != null) {
            folder.mkdirs()
            return File(folder, fileName) to null
        }

        @Suppress("DEPRECATION")
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            return File(downloads, fileName) to uri
        }

        downloads.mkdirs()
        return File(downloads, fileName) to null
    }

    /**
     * The file a download is written to: in [folder] when [useFolder] is set, otherwise in the
     * user's Downloads. With [replace] an existing file of that name is removed first.
     */
    @JvmOverloads
    fun createOutputFile(context: Context, name: String, folder: File?, useFolder: Boolean, replace: Boolean = false): Pair<File, Uri?> {
        val target = if (useFolder) folder else null
        if (replace && target != null)
            File(target, "$name.$extension").takeIf { it.exists() }?.delete()
        return createFile(context, name, target)
    }

    companion object {
        /** Whether a design can be shared in a supported format; animated designs cannot. */
        fun isSupported(animated: Boolean): Boolean = !animated

        /** Whether projects of [type] may only be downloaded by their owners. */
        fun isProtected(type: String?): Boolean = type == "template"
    }
}
